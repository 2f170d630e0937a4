/*
 * Runs a country recalculation on a new thread, for one record by uuid or for all records, opening
 * and closing a SightingsDB per run. Afterwards it sends message code 99 to the optional handler,
 * with the elapsed-time string only in the single-record case.
 */
package org.briletia.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.briletia.database.SightingsDB;

public class RecalcCountries {

	private SightingsDB sdb;
	private final Context ctx;
	private final Handler handler;
	private String uuid;
	/**
	 * Static, so a run started by any instance makes every instance ignore new requests until the
	 * run finishes.
	 */
	private static boolean calculating=false;

	private final Runnable countryCheckThread = new Runnable(){
		public void run(){
			sdb=new SightingsDB(ctx).open();
			String elapsedTime=sdb.recalcCountry(uuid);
			sdb.close();
			if(handler!=null){
				Message msg=new Message();
				msg.what=99;
				msg.obj=elapsedTime;
				handler.sendMessage(msg);
			}
			// Reset only after the message is sent; if the recalculation throws, it stays true and
			// later requests keep returning early.
			calculating=false;
		}
		
	}; 

	private final Runnable countryCheckAllThread = new Runnable(){
		public void run(){
			sdb=new SightingsDB(ctx).open();
			sdb.recalcCountries(false,null);
			sdb.getSetLastISO();
			sdb.close();
			if(handler!=null){
				handler.sendEmptyMessage(99);
			}
			calculating=false;
		}
		
	}; 

	
	public RecalcCountries(Context context, Handler h){
		this.ctx=context;
		this.handler=h;
	}
	
	public void doRecalc(String suuid){
		if(calculating) return;				//vorige nog niet klaar
		calculating=true;
		// The runnable reads this field rather than a parameter, so it must be set before the
		// thread starts.
		this.uuid=suuid;
		Thread countryCheck = new Thread(countryCheckThread);
		countryCheck.start();
	}

	public void doRecalcAll(){
		if(calculating) return;				//vorige nog niet klaar
		calculating=true;
		Thread countryCheck = new Thread(countryCheckAllThread);
		countryCheck.start();
	}
}
