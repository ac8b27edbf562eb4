/*
 * Takes a message whose what code is USER_APP_STATE, reads its "UserAppState" string as an
 * encrypted SecMsgResp, decrypts it with the stored private key and parses the result as a
 * UserAppState. That new state is compared field by field with the one held by UserService, and
 * each field whose value moved triggers its own manager on the ManagerHub. Any runtime failure
 * along the way is logged and the message is dropped.
 */
package com.valdetec.swiftapp.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes.ResourceKind;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.service.ManagerHub;
import com.valdetec.swiftapp.service.UserService;

public class UserAppStateHandler extends Handler { 
	private static String TAG; 
	private static Gson gson = SaUtil.createGson(); 
	/**
	 * Shared singletons, fetched once when the class loads.
	 */
	private static UserService appStateService = UserService.getInstance(); 
	private static CryptoHelper cipher = CryptoHelper.getInstance(); 
	private ManagerHub service; 

	public UserAppStateHandler(ManagerHub service){
		TAG = this.getClass().getSimpleName(); 
		this.service = service; 
	}
	
	private void applyStateChanges(UserAppState newState){
		UserAppState curState = appStateService.getAppState(); 		
		
		// Nothing runs when no state is stored yet or when the two states are equal, so the first
		// state received is neither applied nor saved here.
		if(curState != null && !newState.equals(curState)){
			if(curState.getVerifStatus() != newState.getVerifStatus()){
				service.getVerifStatusManager().refreshInfo(curState.getVerifStatus(), newState.getVerifStatus());
			}
			if(curState.getReqNotice() != newState.getReqNotice()){
				service.getReqNoticeManager().fetchAsync(curState.getReqNotice(), newState.getReqNotice()); 				
			}
			if(curState.getSvcReqStatus() != newState.getSvcReqStatus()){
				service.getSvcReqStatusManager().startSync(curState.getSvcReqStatus(), newState.getSvcReqStatus());
			}
			if(curState.getReqSvcStatus() != newState.getReqSvcStatus()){
				service.getReqSvcStatusManager().fetchAsync(curState.getReqSvcStatus(), newState.getReqSvcStatus()); 
			}
			if(curState.getSvcAssign() != newState.getSvcAssign()){
				service.getSvcAssignManager().startSync(curState.getSvcAssign(), newState.getSvcAssign());				
			}
			if(curState.getNotifUpd() != newState.getNotifUpd()){
				service.getNotifUpdManager().onChange(curState.getNotifUpd(), newState.getNotifUpd());				
			}
			if(curState.getFeedback() != newState.getFeedback()){
				service.getFeedbackManager().fetchAsync(curState.getFeedback(), newState.getFeedback());
			}
			// Unlike the other fields this reacts only to an increase: going from 3 to 5 calls
			// onChange, going from 5 to 3 does not.
			if(curState.getInstMsg() < newState.getInstMsg()){
				service.getInstMsgManager().onChange(curState.getInstMsg(), newState.getInstMsg());
			}
			if (curState.getAvailZone() != newState.getAvailZone()){
				// Only the new zone value is passed, not the old one.
				service.getAvailZoneManager().refreshAsync(newState.getAvailZone()); 
			}
						
			//Store the new app state only when the system message changed
			if(!curState.getSysMsg().equals(newState.getSysMsg())){
				appStateService.updateAppState(newState); 		
			}			
		}
	}
	
	@Override
	public void handleMessage(Message msg) { 				

		Bundle b = msg.getData();
		ResourceKind resourceType = ResourceKind.fromCode(msg.what); 

		try{

			// Codes other than USER_APP_STATE fall through without action.
			switch(resourceType){ 
				case USER_APP_STATE:
					SecMsgResp newAppStateMsg = gson.fromJson(b.getString("UserAppState"), SecMsgResp.class); 					 
					// Gson returns null for a null string, so a missing key ends here without an
					// exception.
					if(newAppStateMsg != null){
						String jsonAppState = cipher.decryptResponse(appStateService.getPrivateKey(), newAppStateMsg);
						UserAppState newState = gson.fromJson(jsonAppState,UserAppState.class);
						applyStateChanges(newState); 										
					}															
					break;
			}

		}catch(RuntimeException rx){
			Log.i("SwiftApp", TAG + ".handleMessage(Message msg)--->RNX<" + rx.getMessage()+">----ERR");
		}	
	}

}
