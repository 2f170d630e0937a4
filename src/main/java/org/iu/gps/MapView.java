/*
 * Shows a map window centred on a stored latitude/longitude and moves it from direction buttons,
 * typed coordinates, mouse clicks, a GPS receiver, or a simulated walk. Every position change goes
 * through setLocation, which updates the shared static lat, lon and zoom, refreshes the coordinate
 * fields and the MapPanel, and passes a synthetic GPSInfo to the driver while the GPS is not
 * followed. The constructor must finish first: it settles the driver configuration, opens the
 * driver, builds the widgets in jbInit, and only then loads the default position, since
 * setLocation writes into those widgets. A simulated walk runs on a thread named "SIM" that hands
 * each step to the event thread, and run picks its loop from the current thread's name.
 */
package org.iu.gps;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectStreamClass;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Implements Runnable so one run method serves the "GPS" and "SIM" threads, and GPSListener so the
 * driver can push fixes into gpsEvent while Follow GPS is ticked.
 */
public class MapView
    extends JFrame
    implements Runnable, GPSListener {
  /**
   * True only while this frame is registered as a GPS listener; it is set and cleared together
   * with addGPSListener/removeGPSListener, and getGPSInfo and updateGPSInfo read it to choose
   * between driver data and synthetic data.
   */
  boolean followGPS = false;
  /**
   * Static, so shared by every MapView; holds the position last accepted by setLocation, from
   * which every move, zoom and save starts.
   */
  static double lat;
  static double lon;
  static double zoom = 5000; // until a position is loaded: zoom 0 could neither zoom nor pan

  /**
   * One driver shared by all instances; destroy closes it and sets it to null.
   */
  static GPSDriver gpsDriver = null;
  /**
   * Read from gps.cfg, detected, or defaulted by the constructor, then written back to gps.cfg.
   */
  static GPSDriver.Configuration gpsConfig = null;

  /**
   * The running "SIM" thread, or null; formMouseClicked stops any earlier one before it starts
   * another, and runSimulateMovement clears it when the walk ends.
   */
  Thread simulateMovement = null;

  // Simulation
  double simSpeed = 3.0; // m/s
  /**
   * simX/simY hold the walk's start in Gauss-Krüger coordinates and simDX/simDY the whole
   * displacement to the target. simT is the fraction covered, from 0 to 1, and simDT is the
   * fraction added per one-second step.
   */
  double simDX, simDY, simT, simDT, simX, simY;

  private JPanel jPanelControls = new JPanel();
  private FlowLayout flowLayout1 = new FlowLayout();
  private JPanel jPanelLatLong;
  private JPanel jPanelMapContainer;
  private JPanel jPanel5;
  private JLabel jLabel2;
  private TextField textLongitude;
  private JPanel jPanel4;
  private TextField textLatitude;
  private JPanel jPanel3;
  private JMenuBar jMenuBar1;
  private JMenu menuFile;
  private JMenuItem menuFileLoad;
  private JMenuItem menuFileExit;
  private JMenuItem menuLog;
  private JMenu menuGPS;
  private JSeparator jSeparator1;
  private JPanel jPanel2;
  private JButton jButtonW;
  private JButton jButtonS;
  private JButton jButtonN;
  private JButton jButtonE;
  private JPanel jPanelZoom;
  private JButton jButtonOut;
  private JButton jButtonIn;
  private JCheckBox checkboxFollowGPS;
  private JPanel jPanelDirection;
  private JPanel jPanelNavigate;
  private BorderLayout borderLayout1 = new BorderLayout();
  private DirectionPanel dirPanel = new DirectionPanel();
  private JLabel jLabel4;
  private JMenuItem menuGPSSetup;
  private TextField textGaussX;
  private TextField textGaussY;
  private JPanel jPanelGaussKrueger;
  private JLabel jLabel3;
  private JMenuItem menuReplayLog;

  GPSInfoView gpsInfoView;
  private JMenuItem menuFileSave;
  private JMenuItem menuDisableLog;
  private JMenu menuCoord;
  private JMenu menuGPSEarthDatum;
  /**
   * Receives the frame's key events and every accepted position from setLocation.
   */
  private MapPanel mapImg = new MapPanel();

  public MapView() throws Exception {
    gpsConfig = new GPSDriver.Configuration();
    try {
      // A missing or unreadable gps.cfg starts detection. If detection throws or finds nothing,
      // the first listed port is used, or "COM1" when there is none, at 4800 baud.
      Config.loadObject(Config.getConfigFilename("gps.cfg"), gpsConfig);
    } catch (Exception exc) {
      System.out.println("Warning! *** Cannot read GPS configuration. Detecting settings ***");
      GPSDriver.Configuration detected;
      try {
        detected = GPSDriver.detect();
      } catch (Throwable thr) {
        System.out.println("Warning! *** Exception in GPS Driver: " + thr);
        detected = null;
      }
      if (detected != null) {
        System.out.println("Found GPS at " + detected.port + " baudrate=" + detected.baudRate);
        gpsConfig = detected;
      } else {
        System.out.println("Could not detect GPS. Using default settings.");
        gpsConfig.port = GPSDriver.getPortList().length > 0 ? GPSDriver.getPortList()[0] : "COM1";
        gpsConfig.baudRate = 4800;
      }
    }
    // The chosen configuration is saved, so the next start reads it rather than detecting again.
    Config.saveObject(Config.getConfigFilename("gps.cfg"), gpsConfig);

    GPSDriver gpsDrv = gpsDriver = new GPSDriver();
    try {
      // A failed open is only reported and the driver object is kept, so the window still starts;
      // Follow GPS later refuses to tick when the driver is not alive.
      gpsDrv.open(gpsConfig);
    } catch (Throwable thr) {
      System.out.println("Warning! *** Cannot access GPS :" + thr);
      System.out.println("Setup your GPS device correctly. Currently only simulation mode is available");
    }
    System.out.println("Setting GPS driver to VERBOSE mode.");
    gpsDriver.setVerbose(true);
    try {
      // Must run before loadPosition, because setLocation writes into the text fields created
      // here; an exception is only printed.
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    addKeyListener(mapImg);
    mapImg.setBounds(jPanelMapContainer.getVisibleRect());

    pack();
    // The fixed size set after pack replaces the packed size.
    this.setSize(535, 560);

    {
      String filename = Config.getConfigFilename("default.gpspos");
      // If this file cannot be read, lat and lon stay 0 and zoom stays 5000.
      loadPosition(filename);
    }
    gpsInfoView = new GPSInfoView();

    {
      JMenu menu = this.menuGPSEarthDatum;
      JMenuItem item;
      // Each datum becomes an item that sets COORD.gpsDatum. After every 20th item a "more..."
      // submenu is added and later items go into it, so 45 datums give 20 in the top menu, 20 in
      // the first "more..." and 5 in the second.
      for (int i = 0; i < COORD.gDatum.length; i++) {
        menu.add(item = new JMenuItem(COORD.gDatum[i].name));
        final COORD.Datum datum = COORD.gDatum[i];
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            COORD.gpsDatum = datum;
          }
        });
        if (i % 20 == (20 - 1)) {
          item = new JMenu("more...");
          menu.add(item);
          menu = (JMenu) item;
        }
      }
    }

    // The serialVersionUIDs of both classes are printed in hex as version markers.
    System.out.println("Version Info: MapView " + Long.toHexString(MapView.getUID()) +
                       ", GPSDriver " + Long.toHexString(
        ObjectStreamClass.lookup(classForName("org.iu.gps.GPSDriver")).getSerialVersionUID()));
  } // ctor

  final void formMouseClicked(MouseEvent e) {
    // Clicks only recentre or simulate while the map is driven by hand. Any running walk is
    // stopped before a new choice is made.
    if (checkboxFollowGPS.isSelected()) { return; } // only if not following the GPS
    Thread sim = simulateMovement;
    if (sim != null) {
      sim.stop();
      simulateMovement = null;
    }
    boolean simulate = false;
    // Only a right click opens the choice. The option index is 0 Simulate, 1 Setup, 2 Set w/o Sim
    // and 3 Cancel, and a left click recentres at once.
    if ( (e.getModifiers() & MouseEvent.BUTTON3_MASK) > 0) {
      int btn = JOptionPane.showOptionDialog(this,
                                             "Do you want to simulate the movement to the\n" +
                                             "point you clicked at?\n" +
                                             "The current speed setting is " + simSpeed + " [meters/second]",
                                             "Simulate Movement",
                                             JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.INFORMATION_MESSAGE, null,
                                             new String[] {"Simulate", "Setup", "Set w/o Sim", "Cancel"},
                                             "Simulate");
      if (btn == 3 /* cancel */ || btn == JOptionPane.CLOSED_OPTION) {
        return;
      }
      if (btn == 1 /* setup */) { // Show "Setup Simulation" Dialog
        try {
          // Cancelling the input gives null, which makes parseDouble throw NullPointerException
          // and ends the click. After a valid speed the click goes on as a Simulate.
          simSpeed = Double.parseDouble(
              JOptionPane.showInputDialog(this, "Input the speed to use for the movement\n[in meters/second]")
              );
        } catch (NullPointerException npe) {
          return;
        } catch (NumberFormatException nfe) {
          JOptionPane.showMessageDialog(this, "The speed must be a number [meters/second].");
          return;
        }
      }
      if (btn != 2 /* set w/o sim */) {
        // Simulate and Setup record the current position in Gauss-Krüger coordinates as the walk's
        // start.
        XY xy = convertToGK(lat, lon);
        simX = xy.x;
        simY = xy.y;
        simulate = true;
      }
    }
    Rectangle mapImgBnd;
    Point offsCont, offsLocal;
    {
      // The listener sits on the frame, so the click is shifted into the map container's
      // coordinates by subtracting the root pane, content pane and container offsets. With only
      // the root pane at (4, 23), a click at (104, 123) becomes (100, 100).
      Point pt1, pt2 = getRootPane().getLocation();
      pt1 = getContentPane().getLocation();
      offsLocal = (Point) jPanelMapContainer.getLocation().clone();
      offsLocal.translate(pt2.x, pt2.y);
      offsLocal.translate(pt1.x, pt1.y);
      offsCont = (Point) offsLocal.clone();
      offsCont.x = -offsCont.x;
      offsCont.y = -offsCont.y;
    }
    Point pt = e.getPoint();
    pt.translate(offsCont.x, offsCont.y);
    int mapx = pt.x, mapy = pt.y;
    mapImgBnd = mapImg.getBounds();
    pt = mapImg.getLocationPixels();
    if (mapImgBnd.contains(mapx, mapy) && !checkboxFollowGPS.isSelected()) {
      int mx, my;
      // Pixel offsets are measured from the map panel's location point. y is negated so that
      // clicks above it increase y, the same direction the N button moves.
      mx = mapx - mapImgBnd.x - pt.x;
      my = -(mapy - mapImgBnd.y - pt.y);
      XY xy = COORD.convertToGaussKrueger(lat, lon);
      // Pixels are scaled by metersPerPixel: 40 px to the right at 2.5 m/px adds 100 to x.
      xy.x += (double) mapImg.metersPerPixel() * (double) mx;
      xy.y += (double) mapImg.metersPerPixel() * (double) my;
      XY latlon = COORD.convertToLatLong(xy.x, xy.y);
      if (simulate) {
        simDX = xy.x - simX;
        simDY = xy.y - simY;
        simT = 0;
        double dst = Math.sqrt(simDX * simDX + simDY * simDY), duration;
        // The duration is distance over speed in seconds, so each one-second step adds 1/duration.
        // For 30 m at 3 m/s that is 10 s and simDT 0.1, or ten steps. The cap at 1 makes any walk
        // shorter than one step finish in a single step.
        simDT = 1.0 / (duration = (dst / simSpeed));
        if (simDT > 1.0) {
          simDT = 1.0;
        }
        // atan2(dx, dy) gives a bearing measured clockwise from +y. A target due east (dx > 0, dy
        // = 0) gives 90, and negative results are moved into 0..360.
        double dirang = Math.toDegrees(Math.atan2(simDX / dst, simDY / dst));
        if (dirang < 0.0) {
          dirang += 360.0;
        }
        dirPanel.setDirection(dirang);
        // The name "SIM" is what makes run choose runSimulateMovement.
        this.simulateMovement = new Thread(this, "SIM");
        simulateMovement.start();
      } else {
        setLocation(latlon.x, latlon.y, zoom);
      }
    }
  } // formMouseClicked()

  static String doubleToStr(double val, int nkomma) {
    // Truncates toward negative infinity rather than rounding: 12.345678 with 2 places gives
    // "12.34", and -1.234 gives "-1.24". The text is Double's own string form, so 12.0 prints as
    // "12.0".
    double scale = Math.pow(10.0, nkomma);
    double vn = Math.floor(val * scale) / scale;
    return "" + vn;
  } // doubleToStr()

  void runGPS() {
    // Polls the driver every 500 ms for as long as the thread lives. An exception in one poll is
    // printed and the loop continues.
    while (true) {
      try {
        GPSInfo gpsinfo = gpsDriver.getGPSInfo();
        // The position is applied only when neither coordinate age equals 9999. The error estimate
        // and course are applied only when their age is below 60, and an older error estimate sets
        // the dilution to 100, 100.
        if (gpsinfo != null && gpsinfo.longitudeAge != 9999 && gpsinfo.latitudeAge != 9999) {
          setLocation(gpsinfo.latitude, gpsinfo.longitude, zoom);
        }
        if (gpsinfo.HPEAge < 60) {
          mapImg.setDilution(gpsinfo.HPE, gpsinfo.VPE);
        } else {
          mapImg.setDilution(100.0, 100.0);
        }
        if (gpsinfo.courseOverGroundAge < 60) {
          dirPanel.setDirection(gpsinfo.courseOverGround);
        }
        GPSInfo gpsInfo = gpsinfo;
        if (gpsInfo != null) {
          gpsInfoView.setGPSInfo(gpsInfo);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        Thread.currentThread().sleep(500);
      } catch (Exception e) {}
    } // while
  } // runGPS()

  protected static long getUID() {
    return ObjectStreamClass.lookup(classForName("org.iu.gps.MapView")).getSerialVersionUID();
  }

  void runSimulateMovement() {
    // Each step places the map at fraction simT along the straight Gauss-Krüger line from the
    // start. With simDT 0.3 the map shows 0, 0.3, 0.6 and 0.9, then simT is clamped to 1.0, the
    // loop ends and the exact target is set below.
    while (simT < 1.0) {
      // Calculate position from simulation
      XY xy = convertToLL(simX + simDX * simT, simY + simT * simDY);
      setLocationOnEventThread(xy.x, xy.y);
      // Sleep
      try {
        Thread.currentThread().sleep(1000);
      } catch (Exception e) {}
      simT += simDT;
      if (simT > 1.0) {
        simT = 1.0;
      }
    } // while
    // Last position
    XY xy = convertToLL(simX + simDX, simY + simDY);
    setLocationOnEventThread(xy.x, xy.y);
    // Clearing the field lets formMouseClicked see that no walk is running.
    simulateMovement = null;
  } // runSimulateMovement()

  private void setLocationOnEventThread(final double latC, final double lonC) {
    try {
      // invokeAndWait holds the SIM thread until the event thread has applied the position, so the
      // widgets are changed on the event thread only and steps cannot pile up. Any exception from
      // the call is printed.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          setLocation(latC, lonC, zoom);
        }
      });
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public void run() {
    // A thread with any other name returns at once.
    if (Thread.currentThread().getName().equals("GPS")) {
      runGPS();
    } else if (Thread.currentThread().getName().equals("SIM")) {
      runSimulateMovement();
    }
  }

  void setLocation(double latC, double lonC, double zoom) {
    // Requests closer than 0.00001 in both latitude and longitude and less than 1.0 away in zoom
    // are dropped, so repeated identical fixes do not redraw the map.
    if ( Math.abs(MapView.lat - latC) < 0.00001 &&
         Math.abs(MapView.lon - lonC) < 0.00001 &&
         Math.abs(MapView.zoom - zoom) < 1.0) {
      return;
    }

    try {
      // The statics are written before any widget, so a later exception in this block still leaves
      // the new position in effect.
      MapView.lat = latC;
      MapView.lon = lonC;
      MapView.zoom = zoom;
      textLatitude.setText(doubleToStr(latC, 5));
      textLongitude.setText(doubleToStr(lonC, 5));
      XY gk = convertToGK(latC, lonC);
      textGaussX.setText(MapView.doubleToStr(gk.x, 2));
      textGaussY.setText(MapView.doubleToStr(gk.y, 2));
      mapImg.setLocation(latC, lonC, zoom);
      // update simulation position
      updateGPSInfo(gk.x, gk.y);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // Turns the checked ClassNotFoundException into an unchecked error, so static and
      // constructor callers need no try block.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Creates every widget, connects each listener to its handler, and places the map container in
   * the centre and the controls to the south.
   */
  private void jbInit() throws Exception {
    jMenuBar1 = new JMenuBar();
    menuFile = new JMenu();
    menuFileLoad = new JMenuItem();
    menuFileSave = new JMenuItem();
    jSeparator1 = new JSeparator();
    menuFileExit = new JMenuItem();
    menuGPS = new JMenu();
    menuGPSSetup = new JMenuItem();
    menuLog = new JMenuItem();
    menuDisableLog = new JMenuItem();
    menuReplayLog = new JMenuItem();
    menuCoord = new JMenu();
    menuGPSEarthDatum = new JMenu();

    jPanelMapContainer = new JPanel();
    jButtonOut = new JButton();
    jButtonIn = new JButton();
    checkboxFollowGPS = new JCheckBox();
    jPanelZoom = new JPanel();
    jPanelDirection = new JPanel();
    jLabel4 = new JLabel();
    textGaussY = new TextField();
    textGaussX = new TextField();
    jPanelGaussKrueger = new JPanel();
    jLabel3 = new JLabel();
    jPanelLatLong = new JPanel();
    textLatitude = new TextField();
    jLabel2 = new JLabel();
    textLongitude = new TextField();
    jPanel5 = new JPanel();
    jPanel4 = new JPanel();
    jPanel3 = new JPanel();
    jPanel2 = new JPanel();
    jButtonW = new JButton();
    jButtonS = new JButton();
    jButtonN = new JButton();
    jButtonE = new JButton();
    jPanelNavigate = new JPanel();

    menuFile.setText("File");
    menuFileLoad.setText("Load Position");
    menuFileLoad.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menuFileLoadActionPerformed(e);
      }
    });
    jButtonOut.setText("Out");
    jButtonOut.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton7ActionPerformed(e);
      }
    });
    jButtonIn.setText("In");
    jButtonIn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton6ActionPerformed(e);
      }
    });
    checkboxFollowGPS.setText("Follow GPS");
    checkboxFollowGPS.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkboxFollowGPSActionPerformed(e);
      }
    });
    jPanelZoom.setLayout(new GridLayout(3, 1));
    jPanelControls.setLayout(flowLayout1);
    jLabel4.setText("Direction");
    textGaussY.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        textGaussYActionPerformed(e);
      }
    });
    textGaussX.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        textGaussXActionPerformed(e);
      }
    });
    jPanelGaussKrueger.setLayout(new GridLayout(3, 1));
    jLabel3.setText("Gauss-Krüger");
    jPanelLatLong.setLayout(new GridLayout(3, 1));
    textLatitude.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        textLatitudeActionPerformed(e);
      }
    });
    jLabel2.setText("Long/Lat");
    textLongitude.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        textLongitudeActionPerformed(e);
      }
    });
    jPanelDirection.setLayout(borderLayout1);
    dirPanel.setText("directionPanel1");
    jButtonW.setLabel("E");
    jButtonW.setText("W");
    jButtonW.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonWActionPerformed(e);
      }
    });
    jButtonS.setText("S");
    jButtonS.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonSActionPerformed(e);
      }
    });
    jButtonN.setText("N");
    jButtonN.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonNActionPerformed(e);
      }
    });
    jButtonE.setText("E");
    jButtonE.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonEActionPerformed(e);
      }
    });
    // The eight cells, filled row by row, form a cross: blank, N, blank, then W, blank, E, then
    // blank, S, with the ninth cell left empty.
    jPanelNavigate.setLayout(new GridLayout(3, 3));
    jPanelControls.add(jPanelNavigate, null);
    jPanelNavigate.add(jPanel2, null);
    jPanelNavigate.add(jButtonN, null);
    jPanelNavigate.add(jPanel3, null);
    jPanelNavigate.add(jButtonW, null);
    jPanelNavigate.add(jPanel4, null);
    jPanelNavigate.add(jButtonE, null);
    jPanelNavigate.add(jPanel5, null);
    jPanelNavigate.add(jButtonS, null);
    menuFile.add(menuFileLoad);
    menuFileSave.setText("Save Position");
    menuFileSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menuFileSaveActionPerformed(e);
      }
    });
    menuFile.add(menuFileSave);
    menuFile.add(jSeparator1);
    menuFileExit.setText("Exit");
    menuFileExit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menuFileExitActionPerformed(e);
      }
    });
    menuFile.add(menuFileExit);
    jMenuBar1.add(menuFile);
    menuGPS.setText("GPS");
    menuGPSSetup.setText("Setup GPS Receiver");
    menuGPSSetup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menuGPSSetupActionPerformed(e);
      }
    });
    menuGPS.add(menuGPSSetup);
    menuLog.setText("Log GPS data to file");
    menuLog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menuLogActionPerformed(e);
      }
    });
    menuGPS.add(menuLog);
    menuDisableLog.setText("Disable Logging");
    menuDisableLog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menuDisableLogActionPerformed(e);
      }
    });
    menuGPS.add(menuDisableLog);
    menuReplayLog.setText("Replay logfile");
    menuReplayLog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menuReplayLogActionPerformed(e);
      }
    });

    menuGPS.add(menuReplayLog);
    jMenuBar1.add(menuGPS);
    menuCoord.setLabel("Coordinate System");
    menuCoord.setActionCommand("menuCoord");
    menuCoord.setText("Coordinate Settings");
    menuGPSEarthDatum.setToolTipText("");
    menuGPSEarthDatum.setLabel("Set GPS Earth Datum");
    menuGPSEarthDatum.setActionCommand("menuGPSEarthDatum");
    menuGPSEarthDatum.setText("Set GPS Earth Datum");
    menuCoord.add(menuGPSEarthDatum);
    jMenuBar1.add(menuCoord);
    setTitle("GPSManager (C) 2000-2002 A.Author");
    // The window's close control does not close the frame; quitting goes through File → Exit and
    // its confirmation.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // The mouse listener sits on the frame, which is why formMouseClicked converts frame
    // coordinates into container coordinates.
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        formMouseClicked(e);
      }
    });
    jPanelMapContainer.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    jPanelMapContainer.setPreferredSize(new Dimension(512, 384));
    jPanelMapContainer.setMinimumSize(new Dimension(512, 384));
    jPanelMapContainer.setDoubleBuffered(false);
    this.getContentPane().add(jPanelMapContainer, BorderLayout.CENTER);
    jPanelMapContainer.add(mapImg, null);
    this.getContentPane().add(jPanelControls, BorderLayout.SOUTH);
    jPanelControls.add(jPanelZoom, null);
    jPanelZoom.add(checkboxFollowGPS, null);
    jPanelZoom.add(jButtonIn, null);
    jPanelZoom.add(jButtonOut, null);
    jPanelControls.add(jPanelLatLong, null);
    jPanelLatLong.add(jLabel2, null);
    jPanelLatLong.add(textLatitude, null);
    jPanelLatLong.add(textLongitude, null);
    jPanelControls.add(jPanelGaussKrueger, null);
    jPanelGaussKrueger.add(jLabel3, null);
    jPanelGaussKrueger.add(textGaussX, null);
    jPanelGaussKrueger.add(textGaussY, null);
    jPanelControls.add(jPanelDirection, null);
    jPanelDirection.add(jLabel4, BorderLayout.NORTH);
    this.setJMenuBar(jMenuBar1);
    jPanelDirection.add(dirPanel, BorderLayout.CENTER);
  } // jbInit()

  private void savePosition(String filename) {
    if (filename != null) {
      System.out.println("Save " + filename);
      GPSPosition pos = new GPSPosition();
      // The current map centre is stored both as the fix and as the map centre, together with the
      // zoom and the direction shown.
      pos.lat = pos.mapLat = this.lat;
      pos.lon = pos.mapLon = this.lon;
      pos.mapZoom = this.zoom;
      pos.angle = dirPanel.getDirection();

      try {
        Config.saveObject(filename, pos);
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  } // savePosition()

  /**
   * A null filename, e.g. from a cancelled chooser, does nothing. A failed read is printed and the
   * map keeps its position and zoom.
   */
  private void loadPosition(String filename) {
    if (filename != null) {
      System.out.println("Load " + filename);
      GPSPosition pos = new GPSPosition();
      try {
        Config.loadObject(filename, pos);
      } catch (Exception exc) {
        exc.printStackTrace();
        return;
      }
      // Only mapLat, mapLon, mapZoom and angle are applied; the stored lat and lon are not read
      // here.
      this.setLocation(pos.mapLat, pos.mapLon, pos.mapZoom);
      dirPanel.setDirection(pos.angle);
    }
  } // loadPosition()

  void checkboxFollowGPSActionPerformed(ActionEvent e) {
    // Unticking removes the listener only if it was registered, gives the manual controls back,
    // and resets the dilution to 2.0, 1.5.
    if (!this.checkboxFollowGPS.isSelected()) { // Not following GPS
      if (this.followGPS) {
        this.followGPS = false;
        gpsDriver.removeGPSListener(this);
        this.gpsInfoView.hide();
      }
      this.jButtonN.setEnabled(true);
      this.jButtonS.setEnabled(true);
      this.jButtonE.setEnabled(true);
      this.jButtonW.setEnabled(true);
      dirPanel.setEnabled(true);
      textLatitude.setEnabled(true);
      textLongitude.setEnabled(true);
      textGaussX.setEnabled(true);
      textGaussY.setEnabled(true);
      this.mapImg.setDilution(2.0, 1.5);
    } else {
      // Ticking is undone when there is no driver or it is not alive. Otherwise the frame
      // registers, shows the info view, and disables the manual controls so that only the GPS
      // moves the map.
      if (gpsDriver == null || !gpsDriver.isAlive()) {
        this.checkboxFollowGPS.setSelected(false);
        return;
      }
      gpsDriver.addGPSListener(this);
      this.followGPS = true;
      this.gpsInfoView.show();
      this.gpsInfoView.toFront();
      this.jButtonN.setEnabled(false);
      this.jButtonS.setEnabled(false);
      this.jButtonE.setEnabled(false);
      this.jButtonW.setEnabled(false);
      dirPanel.setEnabled(false);
      textLatitude.setEnabled(false);
      textLongitude.setEnabled(false);
      textGaussX.setEnabled(false);
      textGaussY.setEnabled(false);
    }
  } // checkboxFollowGPSActionPerformed()

  /**
   * Applies a pushed fix with the same rules as runGPS: the position only when neither age is
   * 9999, the error estimate and course only when younger than 60.
   */
  public void gpsEvent(GPSInfo gpsInfo) {
    System.out.println("Got GPS Event: " + gpsInfo);
    try {
      if (gpsInfo != null && gpsInfo.longitudeAge != 9999 && gpsInfo.latitudeAge != 9999) {
        setLocation(gpsInfo.latitude, gpsInfo.longitude, this.zoom);
      }
      if (gpsInfo.HPEAge < 60) {
        if (this.mapImg != null) {
          this.mapImg.setDilution(gpsInfo.HPE, gpsInfo.VPE);
        }
      } else {
        if (this.mapImg != null) {
          this.mapImg.setDilution(100.0, 100.0);
        }
      }
      if (gpsInfo.courseOverGroundAge < 60) {
        if (this.dirPanel != null) {
          this.dirPanel.setDirection(gpsInfo.courseOverGround);
        }
      }

      if (gpsInfo != null) {
        if (this.gpsInfoView != null) {
          gpsInfoView.setGPSInfo(gpsInfo);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  } // gpsEvent()

  XY convertToGK(double lat, double lon) {
    return COORD.convertToGK(lat, lon);
  }

  XY convertToLL(double x, double y) {
    return COORD.convertToLL(x, y);
  }

  /**
   * Moves the current position by dx, dy in the Gauss-Krüger plane and returns latitude in x and
   * longitude in y, the order setLocation expects.
   */
  XY addDelta(double dx, double dy) {
    XY xy = COORD.convertToGK(lat, lon);
    xy.x += dx;
    xy.y += dy;
    return COORD.convertToLL(xy.x, xy.y);
  }

  public GPSDriver getGPSDriver() {
    return this.gpsDriver;
  }

  public GPSInfo getGPSInfo() {
    // When following the GPS the driver's data is returned. Otherwise a fix is built from the
    // Gauss-Krüger fields, and a non-numeric field throws NumberFormatException.
    if (this.followGPS) {
      return this.gpsDriver.getGPSInfo();
    } else {
      GPSInfo d = new GPSInfo();
      // Every age starts as infinite, and only the fields set below are marked fresh with age 0.
      NMEA.infiniteAge(d);
      d.X = Double.parseDouble(this.textGaussX.getText());
      d.Y = Double.parseDouble(this.textGaussY.getText());
      XY ll = this.convertToLL(d.X, d.Y);
      d.latitude = ll.x;
      d.longitude = ll.y;
      d.YAge = d.XAge = d.longitudeAge = d.latitudeAge = 0;
      d.courseOverGround = this.dirPanel.getDirection();
      d.courseOverGroundAge = 0;
      d.speedOverGround = 0.0;
      d.speedOverGroundAge = 0;
      d.GPSModel = "GPS Simulator V0.1";
      d.GPSModelAge = 0;
      d.HPE = 10.0;
      d.VPE = 10.0;
      d.EPE = 10.0;
      d.horDilution = 1.0;
      d.verDilution = 1.0;
      d.HPEAge = 0;
      d.VPEAge = 0;
      d.EPEAge = 0;
      d.horDilutionAge = 0;
      d.verDilutionAge = 0;
      return d;
    }
  }

  // Menu: GPS->Log
  void menuLogActionPerformed(ActionEvent e) {
    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        }
        return (f.getName().endsWith(".gpslog"));
      }

      public String getDescription() {
        return "GPS Log files";
      }
    });
    fc.setCurrentDirectory(new File(Config.getConfigPath()));
    int returnVal = fc.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      String filename = fc.getSelectedFile().getAbsolutePath();
      // The extension is added only if the file name itself has no '.'.
      if (!filename.endsWith(".gpslog") && (fc.getSelectedFile().getName().indexOf('.') < 0)) {
        filename += ".gpslog";
      }
      try {
        // A new FileOutputStream creates or empties the file. If it fails, the error is printed
        // and logging stays as it was.
        this.gpsDriver.enableLogging(new FileOutputStream(filename));
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  } // menuLogActionPerformed()

  // Menu: GPS->Setup->...
  void menuGPSSetupActionPerformed(ActionEvent e) {
    // The driver is closed while the modal setup dialog is shown. Afterwards it reopens with the
    // configuration chosen in the dialog, or on Cancel the one read before it. Errors on closing
    // are ignored, a failed reopen is reported, and a failed read leaves oldConfig null.
    GPSDriver.Configuration oldConfig = null;
    if (gpsDriver != null) {
      try {
        oldConfig = gpsDriver.getConfiguration();
        gpsDriver.close();
      } catch (Exception exc) {}
    }

    GPSSetup gpsSetup = new GPSSetup(this, true);
    gpsSetup.show();
    if (gpsSetup.getConfiguration() != null) {
      oldConfig = gpsSetup.getConfiguration();
    }

    if (gpsDriver != null) {
      try {
        gpsDriver.open(oldConfig);
      } catch (Exception exc) {
        JOptionPane.showMessageDialog(this, "Cannot access GPS: " + exc, "GPS Setup",
                                      JOptionPane.WARNING_MESSAGE);
      }
    }
  } // menuGPSSetupActionPerformed()

  // Menu: File->Load
  void menuFileLoadActionPerformed(ActionEvent e) {
    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        }
        return (f.getName().endsWith(".gpspos"));
      }

      public String getDescription() {
        return "GPS Position Files";
      }
    });
    fc.setCurrentDirectory(new File(Config.getConfigPath()));
    int returnVal = fc.showOpenDialog(this);
    String filename = null;
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      filename = fc.getSelectedFile().getAbsolutePath();
    }
    // A cancelled chooser passes null, and loadPosition then does nothing.
    this.loadPosition(filename);
  } // menuFileLoadActionPerformed()

  // Menu: File->Save
  void menuFileSaveActionPerformed(ActionEvent e) {
    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        }
        return (f.getName().endsWith(".gpspos"));
      }

      public String getDescription() {
        return "GPS Position Files";
      }
    });
    fc.setCurrentDirectory(new File(Config.getConfigPath()));
    int returnVal = fc.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      String filename = fc.getSelectedFile().getAbsolutePath();
      // "home" becomes "home.gpspos", while "home.bak" is kept as typed.
      if (!filename.endsWith(".gpspos") && (fc.getSelectedFile().getName().indexOf('.') < 0)) {
        filename += ".gpspos";
      }
      this.savePosition(filename);
    }
  } // menuFileSaveActionPerformed

  // Menu: GPS->Replay Log
  void menuReplayLogActionPerformed(ActionEvent e) {
    // The menu text holds the replay state: text starting with "Disable" means a replay is
    // running, and choosing it switches back to the receiver.
    if (this.menuReplayLog.getText().startsWith("Disable")) {
      this.menuReplayLog.setText("Replay GPS log");
      this.gpsDriver.disableReplay();
      this.gpsDriver.enableHardware();
      return;
    }

    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        }
        return (f.getName().endsWith(".gpslog"));
      }

      public String getDescription() {
        return "GPS Log Files";
      }
    });
    fc.setCurrentDirectory(new File(Config.getConfigPath()));
    int returnVal = fc.showOpenDialog(this);
    String filename = null;
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      filename = fc.getSelectedFile().getAbsolutePath();
    }
    try {
      // The receiver is switched off before the log is opened. A cancelled chooser leaves filename
      // null, so opening throws and the catch switches the receiver back on, as for any unreadable
      // file.
      this.gpsDriver.disableHardware();
      this.gpsDriver.enableReplay(new FileInputStream(filename));
      this.menuReplayLog.setText("Disable Replay");
      return;
    } catch (Exception exc) {
      this.gpsDriver.disableReplay();
      this.gpsDriver.enableHardware();
    }
  }

  // Menu: File->Exit
  void menuFileExitActionPerformed(ActionEvent e) {
    int s = JOptionPane.showConfirmDialog(this, "Do you really want to quit?", "WhereAmI", JOptionPane.YES_NO_OPTION);
    if (s == JOptionPane.YES_OPTION) {
      this.setVisible(false);
      this.dispose();
      // Only main sets systemExit, so a frame started that way ends the JVM. Otherwise the calling
      // thread's thread group is stopped.
      if (systemExit) {
        System.exit(0);
      } else {
        Thread.currentThread().getThreadGroup().stop();
      }
    }
  } // menuFileExitActionPerformed()

  private void jButton2ActionPerformed(ActionEvent e) {
    this.moveMap(0.0, 1.0);
  }

  private void jButton3ActionPerformed(ActionEvent e) {
    this.moveMap(0.0, -1.0);
  }

  private void jButton4ActionPerformed(ActionEvent e) {
    this.moveMap(-1.0, 0.0);
  }

  private void jButton5ActionPerformed(ActionEvent e) {
    this.moveMap(1.0, 0.0);
  }

  // North button
  void jButtonNActionPerformed(ActionEvent e) {
    this.moveMap(0.0, 1.0);
  }

  // South button
  void jButtonSActionPerformed(ActionEvent e) {
    this.moveMap(0.0, -1.0);
  }

  // West button
  void jButtonWActionPerformed(ActionEvent e) {
    this.moveMap(-1.0, 0.0);
  }

  // East button
  void jButtonEActionPerformed(ActionEvent e) {
    this.moveMap(1.0, 0.0);
  }

  void moveMap(double eWest, double nSouth) {
    // Calculate absolute offset
    double absOffs = ( (zoom) * 250.0) / 5000;
    try {
      XY pos = this.addDelta(absOffs * eWest, absOffs * nSouth);
      this.setLocation(pos.x, pos.y, this.zoom);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  } // moveMap()

  // Zoom in
  void jButton6ActionPerformed(ActionEvent e) {
    try {
      // Halving the zoom value zooms in, for example from 5000 to 2500. Exceptions are ignored and
      // the view stays as it was.
      this.setLocation(this.lat, this.lon, this.zoom / 2);
    } catch (Exception exc) {}
  }

  // Zoom out
  void jButton7ActionPerformed(ActionEvent e) {
    try {
      // Doubling the zoom value zooms out; exceptions are ignored.
      this.setLocation(this.lat, this.lon, this.zoom * 2.0);
    } catch (Exception exc) {}
  }

  void textLatitudeActionPerformed(ActionEvent e) {
    // A non-numeric entry throws NumberFormatException out of the handler, and the position stays
    // as it was.
    double lat = Double.parseDouble(this.textLatitude.getText());
    this.setLocation(lat, this.lon, this.zoom);
  }

  void textLongitudeActionPerformed(ActionEvent e) {
    double lon = Double.parseDouble(this.textLongitude.getText());
    this.setLocation(this.lat, lon, this.zoom);
  }

  void textGaussXActionPerformed(ActionEvent e) {
    // Keeps the current Gauss-Krüger y and replaces only x, then converts back to
    // latitude/longitude.
    XY xy = this.convertToGK(this.lat, this.lon);
    xy.x = Double.parseDouble(this.textGaussX.getText());
    XY xy2 = this.convertToLL(xy.x, xy.y);
    this.setLocation(xy2.x, xy2.y, this.zoom);
  }

  void textGaussYActionPerformed(ActionEvent e) {
    // Keeps the current Gauss-Krüger x and replaces only y.
    XY xy = this.convertToGK(this.lat, this.lon);
    xy.y = Double.parseDouble(this.textGaussY.getText());
    XY xy2 = this.convertToLL(xy.x, xy.y);
    this.setLocation(xy2.x, xy2.y, this.zoom);
  }

  /**
   * Set to true by main; it chooses how File → Exit ends the program.
   */
  public static boolean systemExit;

  // Entry point
  public static void main(String[] args) throws Exception {
    systemExit = true;

    MapView frame = new MapView();
    frame.show();

  } // main(String[])

  public void destroy() { // Clean up the object
    try {
      // Errors on closing are ignored. Since the driver and configuration fields are static,
      // clearing them affects every instance.
      gpsDriver.close();
    } catch (Exception exc) {}
    gpsDriver = null;
    gpsInfoView.setVisible(false);
    gpsInfoView = null;
    this.setVisible(false);
    gpsConfig = null;
  }

  // Menu: GPS->Disable Logging
  void menuDisableLogActionPerformed(ActionEvent e) {
    this.gpsDriver.disableLogging();
  }

  // Empty action hooks, not wired to any listener
  void jButtonIn_actionPerformed(ActionEvent e) {}

  void jButtonOut_actionPerformed(ActionEvent e) {}

  void jButtonE_actionPerformed(ActionEvent e) {}

  void jButtonW_actionPerformed(ActionEvent e) {}

  void jButtonN_actionPerformed(ActionEvent e) {}

  void jButtonS_actionPerformed(ActionEvent e) {}

  void checkboxFollowGPS_actionPerformed(ActionEvent e) {}

  void textLongitude_actionPerformed(ActionEvent e) {}

  void textLatitude_actionPerformed(ActionEvent e) {}

  void textGaussX_actionPerformed(ActionEvent e) {}

  void textGaussY_actionPerformed(ActionEvent e) {}

  // Update the simulated GPS info when not following the GPS
  void updateGPSInfo(double X, double Y) {
    // The synthetic fix is built from the given Gauss-Krüger coordinates, the shown direction,
    // zero speed, a fixed error of 10 and dilution 1, with every other age left infinite. It is
    // passed to the driver only while the GPS is not followed.
    if (!this.followGPS) {
      GPSInfo d = new GPSInfo();
      NMEA.infiniteAge(d);
      d.X = X;
      d.Y = Y;
      XY ll = this.convertToLL(d.X, d.Y);
      d.latitude = ll.x;
      d.longitude = ll.y;
      d.YAge = d.XAge = d.longitudeAge = d.latitudeAge = 0;
      d.courseOverGround = this.dirPanel.getDirection();
      d.courseOverGroundAge = 0;
      d.speedOverGround = 0.0;
      d.speedOverGroundAge = 0;
      d.GPSModel = "GPS Simulator V0.1";
      d.GPSModelAge = 0;
      d.HPE = 10.0;
      d.VPE = 10.0;
      d.EPE = 10.0;
      d.horDilution = 1.0;
      d.verDilution = 1.0;
      d.HPEAge = 0;
      d.VPEAge = 0;
      d.EPEAge = 0;
      d.horDilutionAge = 0;
      d.verDilutionAge = 0;
      gpsDriver.setSimulationInfo(d);
    }
  }

  /**
   * The record Config writes and reads for .gpspos files: map centre, zoom and direction, with the
   * fix position next to the map position.
   */
  class GPSPosition {
    public double height;
    public double lat, lon;
    public double angle;
    public double mapLat, mapLon;
    public double mapZoom;
  }

}
