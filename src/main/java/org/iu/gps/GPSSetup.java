package org.iu.gps;

import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * A setup dialog for selecting the serial port
 * to which the GPS unit is connected.
 */
public class GPSSetup extends JDialog {

    boolean cancelled;

    /**
     * True until OK is pressed, so getConfiguration returns null for Cancel and for closing the
     * window.
     */
    public GPSSetup(java.awt.Frame parent, boolean modal) {
	super(parent, modal);
	initComponents();
	pack();

	// With the null layout, pack() has no layout to size from, so a fixed size is set after it.
	setSize(300,220);

	// Populate comboboxen
	int [] speeds = GPSDriver.getBaudrateList();
	for (int i=0; i<speeds.length; ++i)
	{
	    // Bitrates are stored as decimal strings; getConfiguration converts them back with
	    // Integer.parseInt.
	    jComboBox1.addItem(speeds[i] + "");
	}

	// Started on its own (main) there is no driver, and main has read gps.cfg into MapView.gpsConfig.
	GPSDriver.Configuration config =
	    MapView.gpsDriver != null ? MapView.gpsDriver.getConfiguration() : MapView.gpsConfig;
	jLabel1.setText("Current configuration: " + config.port + ", " + config.baudRate);

	String [] ports = GPSDriver.getPortList();
	for (int i=0; i<ports.length; ++i)
	    jComboBox2.addItem(ports[i]);

	// Must run after both combo boxes are filled, since it selects by index into the lists from
	// getPortList and getBaudrateList.
	selectConfiguration(config);

	// Set after the combo boxes are filled, so only the OK handler can clear it.
	cancelled = true;

	// Center dialog
	setLocationRelativeTo(parent);
    }

    /**
     * The event is never read; the button handlers pass null.
     */
    final void closeDialog(WindowEvent evt) {
	setVisible(false);
	dispose();
    }

    private void initComponents()
    {
	jLabel1 = new javax.swing.JLabel();
	jButtonAutodetect = new javax.swing.JButton();
	jButton2 = new javax.swing.JButton();
	jButton1 = new javax.swing.JButton();
	jComboBox1 = new javax.swing.JComboBox();
	jComboBox2 = new javax.swing.JComboBox();
	jLabel2 = new javax.swing.JLabel();
	jLabel3 = new javax.swing.JLabel();
	jLabel4 = new javax.swing.JLabel();
	// Absolute positioning: every component gets explicit bounds or its preferred size.
	getContentPane().setLayout(null);

	setTitle("Setup GPS Receiver");
	setResizable(false);
	addWindowListener(new java.awt.event.WindowAdapter() {
		public void windowClosing(java.awt.event.WindowEvent evt) {
		    closeDialog(evt);
		}
	    });

	jLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
	jLabel1.setText("Current configuration:");
	getContentPane().add(jLabel1);
	jLabel1.setBounds(10, 0, 280, 30);

	jButtonAutodetect.setText("Auto-detect configuration");
	jButtonAutodetect.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
		    jButtonAutodetectActionPerformed(evt);
		}
	    });

	getContentPane().add(jButtonAutodetect);
	jButtonAutodetect.setBounds(10, 100, 280, 30);

	jButton2.setLabel("jButton2");
	jButton2.setText("Cancel");
	jButton2.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
		    jButton2ActionPerformed(evt);
		}
	    });

	getContentPane().add(jButton2);
	jButton2.setLocation(220, 150);
	jButton2.setSize(jButton2.getPreferredSize());

	jButton1.setLabel("jButton1");
	jButton1.setText("OK");
	jButton1.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
		    jButton1ActionPerformed(evt);
		}
	    });

	getContentPane().add(jButton1);
	jButton1.setLocation(10, 150);
	jButton1.setSize(jButton1.getPreferredSize());

	// Fixed sizes: the combo boxes are still empty here, so their preferred sizes would hide the
	// ports and bitrates filled in later.
	getContentPane().add(jComboBox1);
	jComboBox1.setBounds(200, 70, 90, 24);

	getContentPane().add(jComboBox2);
	jComboBox2.setBounds(10, 70, 180, 24);

	jLabel2.setText("Comm. port:");
	getContentPane().add(jLabel2);
	jLabel2.setBounds(10, 40, 120, 20);

	jLabel3.setText("Bitrate:");
	getContentPane().add(jLabel3);
	jLabel3.setBounds(200, 40, 90, 20);

	jLabel4.setText("jLabel4");
	getContentPane().add(jLabel4);
	jLabel4.setBounds(270, 20, 0, -10);

    }

    final void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
	cancelled = false;
	closeDialog(null);
    }

    final void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {	
	cancelled = true;
	closeDialog(null);
    }

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {	
	closeDialog(null);
    }

    /**
     * Only changes what the combo boxes show; nothing is applied until OK and getConfiguration.
     */
    final void jButtonAutodetectActionPerformed(java.awt.event.ActionEvent evt) {
	selectConfiguration(GPSDriver.detect());	
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception
    {
	MapView.gpsConfig = new GPSDriver.Configuration();
	Config.loadObject(Config.getConfigFilename("gps.cfg"), MapView.gpsConfig);
	GPSSetup dialog = new GPSSetup(new javax.swing.JFrame(), true);
	dialog.show();
	// The hidden parent frame would keep the JVM up.
	System.exit(0);
    }

    /**
     * Returns null if the dialog was cancelled or closed. Otherwise it builds a new Configuration
     * from the current selections. An empty bitrate list leaves parseInt with null, which throws
     * NumberFormatException.
     */
    public GPSDriver.Configuration getConfiguration()
    {
	if (cancelled)
	    return null;

	String port  = (String)    jComboBox2.getSelectedItem();
	String speed = (String)    jComboBox1.getSelectedItem();

	GPSDriver.Configuration config = new GPSDriver.Configuration();
	config.port = port;
	config.baudRate = Integer.parseInt(speed);
	return config;
    }

    /**
     * Null leaves both selections unchanged. A port or rate that is not in the list falls back to
     * index 0. An empty port list leaves no port selected; setSelectedIndex(0) throws
     * IllegalArgumentException on an empty bitrate combo box.
     */
    void selectConfiguration(GPSDriver.Configuration config)
    {
	if (config != null)
	{
	    // Select proper entries in comboboxen
	    String [] ports = GPSDriver.getPortList();
	    int indexPort = 0;
	    for (int i=0; i<ports.length; ++i)
	    {
		if (ports[i].equals(config.port))
		{
		    indexPort = i;
		    break;
		} 
	    }
	    if (indexPort == ports.length)
		indexPort = -1;
	    jComboBox2.setSelectedIndex(indexPort);

	    int [] speeds = GPSDriver.getBaudrateList();
	    int indexBaudRate = 0;
	    for (int i=0; i<speeds.length; ++i)
	    {
		if (speeds[i] == config.baudRate)
		{
		    indexBaudRate = i;
		    break;
		}
	    }
	    if (indexBaudRate == speeds.length)
		indexBaudRate = 0;
	    jComboBox1.setSelectedIndex(indexBaudRate);
	}
    }

    // Variables declaration
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButtonAutodetect;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JComboBox jComboBox2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    // End of variables declaration
}
