/*
 * Acts as the incoming side of a service's Messenger channel. Clients send REGISTER_CLIENT or
 * UNREGISTER_CLIENT with their replyTo messenger and a kind code in arg1, which adds them to or
 * removes them from both the flat client list and the per-kind map. Notifications arriving through
 * onNotifUpdate are packed into a Bundle and sent to every client in the flat list.
 * SYNC_USER_APP_STATE is handed to the ManagerHub. A client receives broadcasts only between its
 * register and unregister messages.
 */
package com.valdetec.swiftapp.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.util.Codes.DefaultKind;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.service.ManagerHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceMessageHandler extends Handler implements NotifListener { 
	/**
	 * Static, so all instances share it; each constructor overwrites it with the simple class
	 * name.
	 */
	private static String TAG;
	private Gson gson = SaUtil.createGson(); 		
	private List<Messenger> clients; 
	/**
	 * Registering the same messenger twice under one kind adds it twice here and twice in clients.
	 */
	private Map<DefaultKind, List<Messenger>> clientsByType;
	private Context context; 
	private ManagerHub service; 
		
	public ServiceMessageHandler(Context context, final ManagerHub service) {
		TAG = this.getClass().getSimpleName();		
		this.context = context;
		this.service = service;
		clients = new ArrayList<Messenger>(); 
		clientsByType = new HashMap<DefaultKind, List<Messenger>>(); 
	}
	
	/**
	 * Every messenger in clients gets the message, whatever kind it registered for. A
	 * RemoteException from one client is logged, that client is dropped from both lists, and the
	 * loop goes on to the rest.
	 */
	private void broadcast(SyncOperation syncType, String resourceKey, String resource, RequestStatus status, String desc){
		Bundle b = new Bundle();
		b.putString(resourceKey, resource);		
		b.putInt("Status_Key", status.getCode());
		b.putString("Desc_Key", desc); 
		// what carries the operation code and arg1 and arg2 are zero; the status code and
		// description travel in the bundle under "Status_Key" and "Desc_Key".
		Message msg = Message.obtain(null, syncType.getCode(), 0,0);
		msg.setData(b); 
		
		// Iterating over a copy lets the catch block remove failed clients without a
		// ConcurrentModificationException.
		for(Messenger client : new ArrayList<Messenger>(clients)){
			try {
				// Each send gets its own copy, so one Message object is never handed to more than
				// one send.
				client.send(Message.obtain(msg));
			} catch (RemoteException e) {
				Log.i("SwiftApp", TAG + ".notifyClient(...)--->RMX<" + e.getMessage()+">");
				clients.remove(client);
				for(List<Messenger> typed : clientsByType.values()){
					// removeAll drops every occurrence, unlike remove(Object), so duplicate
					// registrations of a failed client go too.
					typed.removeAll(Arrays.asList(client));
				}
			}
		}
	}
	
	/**  
	 * 
	 * Broadcast the news to all the registered clients 
	 * 
	 **/
	@Override
	public void onNotifUpdate(SyncOperation syncType, String resourceKey, String resource, RequestStatus status, String desc){ 
		
		broadcast(syncType, resourceKey, resource, status, desc); 
	}
	
	@Override  
	public void handleMessage(Message request) {
				
		SyncOperation syncType = SyncOperation.fromCode(request.what); 
		
		try {
			
			switch(syncType){
				case REGISTER_CLIENT:
					DefaultKind kind = DefaultKind.fromCode(request.arg1);

					//Default kinds of broadcast messages
					if(clientsByType.containsKey(kind)){
						clientsByType.get(kind).add(request.replyTo);
					}else{
						clientsByType.put(kind, new ArrayList<Messenger>(Arrays.asList(request.replyTo)));
					}
					
					//Clients that are generally given all kinds of 
					//broadcast messages
				
					clients.add(request.replyTo);
					break;
					
				case UNREGISTER_CLIENT:
					DefaultKind kind2 = DefaultKind.fromCode(request.arg1);
					
					//Default kinds of broadcast 
					if(clientsByType.containsKey(kind2)){					
						// ArrayList.remove drops only the first match, so one unregister undoes
						// one register.
						clientsByType.get(kind2).remove(request.replyTo);
					}
					
					clients.remove(request.replyTo); 
					break;
				
				case SYNC_USER_APP_STATE:
					service.sendUserAppState(); 
					break;
					
					
				case TEST:
					Toast.makeText(context, "TEST!", Toast.LENGTH_SHORT).show();
					break;
					
				default:
					super.handleMessage(request);
					Log.i("SwiftApp", TAG + ".handleMessage(Message msg)--->DEFAULT!  NEED IMPLEMENTATION FOR <"+syncType+">");	
					break;
			}
			
		
		}catch(RuntimeException rx){ 
			// If fromCode yields null, the switch itself throws NullPointerException and lands
			// here along with any runtime failure from a branch.
			Log.i("SwiftApp", TAG + ".handleMessage(Message msg)--->RNX<" + rx.getMessage()+">");
		}
	}

	
}
