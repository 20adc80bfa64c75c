/*
 * Maps numeric alert type codes to localized alert message strings.
 */
package com.jalravia.common;

import android.content.Context;

import com.jalravia.icare.R;

public class GetStringResource {

	
	Context context;
	/**
	 * Codes 1 to 9 match the cases in getAlertMsg and are package-private, so they can be used
	 * from within this package.
	 */
	final static int POWER_LOW = 1;
	final static int GEOFENCE_ALARM = 2;
	final static int POWER_SAVING_OFF = 3;
	final static int STOLEN = 4;
	final static int POWER_OFF = 5;
	final static int POWER_ON = 6;
	final static int POWER_SAVING_ON = 7;
	final static int SOS_ALARM = 8;
	final static int HELP_ALRM = 9;
	
	public GetStringResource(Context context) {
		this.context = context;
	}
	
	public String getAlertMsg(int alertId){
		
		String alertContent = null;
		switch (alertId) {
		case POWER_LOW:
			alertContent = context.getResources().getString(R.string.pnrp_content_lowpower);
			break;
		case POWER_OFF:
			alertContent = context.getResources().getString(R.string.pnrp_content_poweroff);
			break;
		case POWER_ON:
			alertContent = context.getResources().getString(R.string.pnrp_content_poweron);
			break;
			
		case POWER_SAVING_OFF:
			alertContent = context.getResources().getString(R.string.pnrp_content_powersavingoff);
			break;
		case POWER_SAVING_ON:
			alertContent = context.getResources().getString(R.string.pnrp_content_powersavingon);
			break;
		case GEOFENCE_ALARM:
			alertContent = context.getResources().getString(R.string.pnrp_content_geofencealarm);
			break;
		case STOLEN:
			alertContent = context.getResources().getString(R.string.pnrp_content_stolen);
			break;
		case SOS_ALARM:
			alertContent = context.getResources().getString(R.string.pnrp_content_sos);
			break;
		// HELP_ALRM returns the same message text as SOS_ALARM.
		case HELP_ALRM:
			alertContent = context.getResources().getString(R.string.pnrp_content_sos);
			break;
		}
		
		// An unknown code matches no case and gives an empty string rather than null.
		if(alertContent == null)
			alertContent = "";
		return alertContent;
	}
}
