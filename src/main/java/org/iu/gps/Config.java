/*
 * Copies an object's public fields to and from java.util.Properties text, one key per field name,
 * and locates files under gpsdata/ on the classpath or relative to the working directory. The
 * stream forms of loadObject and saveObject do the work, while the filename forms open the file
 * and close it in a finally block. Failures for single fields are caught and that field is
 * skipped.
 */
package org.iu.gps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Properties;

public class Config
{
	public static final String CONFIG_PATH = "gpsdata/";


	/**
	 * Parses s by the field's type name; fields of other types stay untouched and failures, such
	 * as a null s for an int, are ignored, though a null s still sets a String field to null.
	 */
	public static void convert( String s, Object obj, Field f )
	{
		try
		{
			String type = f.getType().getName();


			if ( type.equals( "java.lang.String" ) )

				f.set( obj, s );

			else if ( type.equals( "byte" ) )

				f.setByte( obj, new Byte( s ).byteValue() );

			else if ( type.equals( "char" ) )

				f.setChar( obj, new String( s ).charAt( 0 ) );

			else if ( type.equals( "int" ) )

				f.setInt( obj, new Integer( s ).intValue() );

			else if ( type.equals( "float" ) )

				f.setFloat( obj, new Double( s ).floatValue() );

			else if ( type.equals( "double" ) )

				f.setDouble( obj, new Double( s ).doubleValue() );
		}
		catch ( Exception e )
		{
		}
	}
	public static String getConfigFilename( String filename )
	{
		URL url = ClassLoader.getSystemResource( CONFIG_PATH+filename );

		// Prefers the copy found on the classpath; with none, the relative path gpsdata/<filename>
		// resolves against the working directory.
		if ( url != null )

			try
			{
				return new File( url.toURI() ).getPath();
			}
			catch ( Exception e )
			{
				return url.getFile();
			}

		return CONFIG_PATH+filename;
	}
	public static String getConfigPath()
	{
		File f = new File( Config.getConfigFilename( "default.gpspos") );

		return f.getParentFile().getAbsolutePath();
	}
	public static void loadObject( InputStream in, Object obj ) throws Exception
	{
		Properties p = new Properties();


		p.load( in );

		Field[] f = obj.getClass().getFields();

		for ( int i=0; i < f.length; i++ )

			try
			{
				Config.convert( (String) p.get( f[i].getName() ), obj, f[i] );
			}
			catch ( Exception e )
			{
			}
	}
	public static void loadObject( String filename, Object obj ) throws Exception
	{
		InputStream in = new FileInputStream( filename );

		try
		{
			Config.loadObject( in, obj );
		}
		finally
		{
			in.close();
		}
	}
	/**
	 * Writes six GPSInfo objects to test.dat with Java serialization and reads them back.
	 */
	public static void main( String[] arg ) throws Exception
	{
		OutputStream           o  = new FileOutputStream( "test.dat" );
		ObjectOutputStream     os = new ObjectOutputStream( o );
		GPSInfo gi = new GPSInfo();


		for ( int i=0; i < 6; i++ )

			os.writeObject( gi );

		o.close();
		System.out.println( "stored..." );
		System.out.flush();

		InputStream        in = new FileInputStream( "test.dat" );
		ObjectInputStream is = new ObjectInputStream( in );

		for ( int i=0; i < 6; i++ )

			gi = (GPSInfo) is.readObject();

		in.close();
	}
	public static void saveObject( OutputStream out, Object obj ) throws Exception
	{
		Properties p = new Properties();


		Class  c = obj.getClass();
		Field[] f = c.getFields();

		for ( int i=0; i < f.length; i++ )

			try
			{
				// A null field value throws here and is skipped, so that field never appears in
				// the output.
				p.put( f[i].getName(), f[i].get( obj ).toString() );
			}
			catch ( Exception e )
			{
			}
		// The class name becomes the header comment of the stored file.
		p.store( out, c.getName() );
	}
	public static void saveObject( String filename, Object obj ) throws Exception
	{
		OutputStream out = new FileOutputStream( filename );

		try
		{
			Config.saveObject( out, obj );
		}
		finally
		{
			out.close();
		}
	}
}
