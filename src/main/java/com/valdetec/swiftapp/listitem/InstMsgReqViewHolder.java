/*
 * Fills one inflated list row with an instant-message request as soon as it is constructed. The
 * row gets the service icon and category, row number, reference, the service person's name, age,
 * gender and location, and an HTML message line built from earlier responses, a timestamp and the
 * latest message. Touching the row's inner layout and releasing opens an InstMsgDialog for this
 * request. The row layout must contain every view id looked up in bindViews, since each result is
 * used without a null check.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.InstMsgReqVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.ActorRole;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UiScreen;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.InstMsgDialog;
import com.valdetec.swiftapp.handlers.PressDrawableListener;

public class InstMsgReqViewHolder { 	
	private static Gson gson = SaUtil.createGson(); 
	private static ServiceResources resources = ServiceResources.getInstance(); 
	private Activity activity;
	private View rowView;
	private InstMsgReqVw instMsgReq;
	private int rowNumber; 
	
	public InstMsgReqViewHolder(Activity activity, View rowView, InstMsgReqVw instMsgReq, int rowNumber){
		this.activity = activity; 
		this.rowView = rowView; 
		this.instMsgReq = instMsgReq;
		this.rowNumber = rowNumber; 						
		bindViews(); 		
	}
	
	private void bindViews() {   
		Drawable bgColor = activity.getDrawable(R.drawable.sa_comp_bg_2);
		
		rowView.setBackground(bgColor);
		
		// Passed to the touch listener below along with the release action.
		Drawable borderColor = activity.getDrawable(R.drawable.sa_border_ll_down_btnblue);
		activity.getDrawable(R.drawable.sa_border_red);
		
		ImageView instMsgReqLvRsrcTypeImg = (ImageView) rowView.findViewById(R.id.instMsgReqLvRsrcTypeImg); 				
		// One category value drives both the icon and the category label.
		ServiceCategory serviceCategory = ServiceCategory.fromCode(instMsgReq.getRsrcType());
		instMsgReqLvRsrcTypeImg.setImageDrawable(resources.getIcon(serviceCategory));
				
		TextView instMsgReqLvSvcNameTv = (TextView) rowView.findViewById(R.id.instMsgReqLvSvcNameTv);
		TextView instMsgReqLvRowNbrTv = (TextView) rowView.findViewById(R.id.instMsgReqLvRowNbrTv);
		
		instMsgReqLvRowNbrTv.setText(String.valueOf(rowNumber));
		
		TextView instMsgReqLvRefTv =  (TextView) rowView.findViewById(R.id.instMsgReqLvRefTv);
		instMsgReqLvRefTv.setText(instMsgReq.getRefId());
		
		TextView instMsgReqLvCatTv = (TextView) rowView.findViewById(R.id.instMsgReqLvCatTv);
		
		String category =  resources.getCategoryName(serviceCategory, instMsgReq.getCat1(), instMsgReq.getCat2()); 
		// The format string receives the category name as its only argument.
		instMsgReqLvCatTv.setText(String.format(activity.getString(R.string.valDashStr), category));
		
		instMsgReqLvSvcNameTv.setText(instMsgReq.getSvcName());
		
		TextView instMsgReqLvSvcAgeTv = (TextView) rowView.findViewById(R.id.instMsgReqLvSvcAgeTv);
		instMsgReqLvSvcAgeTv.setText(String.valueOf(instMsgReq.getSvcAge()));
		
		TextView instMsgReqLvSvcGenderTv = (TextView) rowView.findViewById(R.id.instMsgReqLvSvcGenderTv);
		// The sex code is the lookup key into the Gender labels.
		instMsgReqLvSvcGenderTv.setText(Codes.Gender.getLabels().get(instMsgReq.getSvcSex()).getName());
		
		TextView instMsgReqLvSvcFromTv =  (TextView) rowView.findViewById(R.id.instMsgReqLvSvcFromTv);
		instMsgReqLvSvcFromTv.setText(instMsgReq.getSvcLoc());
		
		String allResp = instMsgReq.getAllResp();
		
		// Non-empty history gets a trailing break so the new entry starts on its own line, while
		// null and "" both become empty so "null" is never rendered; for example "hi" becomes
		// "hi<br>".
		if(allResp != null && !allResp.equals("")){ 			
			allResp =  allResp + "<br>"; 
		}else{
			allResp = ""; 
		}
		
		
		TextView instMsgReqLvMsgTv =  (TextView) rowView.findViewById(R.id.instMsgReqLvMsgTv);		
		
		// Timestamp prefix. "&gt;&nbsp;" renders as "> ".
		String historyDt = "<font color=#000000>" 
				+ SaUtil.formatDateTime(instMsgReq.getCrtDt(), DateFormatPattern.E_TM_FMT) + "&gt;&nbsp;</font>";		
		
		String msg = null; 
		
		// SYS_REQ and SYS_SVC messages skip buildMessageHtml: they get a fixed green and no role
		// prefix.
		if(instMsgReq.getMsgType() == ActorRole.SYS_REQ.getCode() || instMsgReq.getMsgType() == ActorRole.SYS_SVC.getCode()){		
			
			String msgWColor = "<font color=#669900>" + instMsgReq.getMsg() + "</font>"; 
			msg = historyDt + msgWColor;			
			// Final order is earlier history, then the timestamp, then the message, for example
			// "old<br>" followed by the date prefix and the green text.
			msg = allResp + msg; 
			instMsgReqLvMsgTv.setText(Html.fromHtml(msg));
			
		}else{				
			msg = buildMessageHtml();			
			msg = historyDt + msg;
			msg = allResp + msg; 
			instMsgReqLvMsgTv.setText(Html.fromHtml(msg));		
		}
		
		
		LinearLayout instMsgReqLvLl = (LinearLayout) rowView.findViewById(R.id.instMsgReqLvLl);			
		
		// Only a release on the inner layout, not on the whole row, opens the dialog.
		instMsgReqLvLl.setOnTouchListener(new PressDrawableListener(null, 
				borderColor, new PressDrawableListener.ReleaseAction(){ 
			@Override
			public void onRelease() {
				showActionDialog();
			}}));
		
		ImageView instMsgReqLvMsgImg = (ImageView) rowView.findViewById(R.id.instMsgReqLvMsgImg); 				
				
		Codes.ActorRole actorRole  = Codes.ActorRole.fromCode(instMsgReq.getMsgType());  
		
		// A red arrow marks an entry with hasRead 0 from the SVC or SYS_REQ roles; every other
		// case, including unread requester messages, shows the normal arrow.
		if(instMsgReq.getHasRead() == 0 && 
				(actorRole == Codes.ActorRole.SVC || actorRole == Codes.ActorRole.SYS_REQ)){
			
			instMsgReqLvMsgImg.setImageDrawable(activity.getDrawable(R.drawable.ic_arrow_right_red)); 
			
		}else{
			instMsgReqLvMsgImg.setImageDrawable(activity.getDrawable(R.drawable.ic_arrow_right_upd));  
		}		
	}
	
	private void showActionDialog(){		
		// The dialog receives the request serialized to JSON together with the INST_MSG_ADD
		// operation, the main fragment screen, the message action and the requester role.
		Bundle b = BundleBuilder.buildServiceBundle(SyncOperation.INST_MSG_ADD, gson.toJson(instMsgReq), 
				UiScreen.MAIN_FRAG, ActionType.MSG, ActorRole.REQ);
		
		InstMsgDialog dialog = InstMsgDialog.newInstance(b);
		FragmentManager fm = activity.getFragmentManager();
		dialog.show(fm, InstMsgDialog.class.getSimpleName());		
	}
	
	private String buildMessageHtml(){ 
		String systemMsg = ""; 		
		String msgColor = "#000080"; 	//black blue		
		// The sender's role selects colour and prefix: requester navy with no prefix, service dark
		// red with the bold first letter of the service name, and any other role green.
		Codes.ActorRole actorRole  = Codes.ActorRole.fromCode(instMsgReq.getMsgType());  
		
		if(actorRole == Codes.ActorRole.REQ){
			//Requester messages keep the default colour without a prefix
			
		}else if (actorRole == Codes.ActorRole.SVC){ 			
			// Only the first character is used, escaped so a symbol such as < displays literally.
			String initialName = Html.escapeHtml(instMsgReq.getSvcName().charAt(0) + ""); 
			
			systemMsg = "<b>" + initialName + ": </b>"; 
			msgColor = "#DC143C";	//Dark red 
			
		}else if (actorRole == Codes.ActorRole.SYS_REQ){ 
			msgColor = "#669900"; 		//green
			
		}else { 		//green
			msgColor = "#669900"; 			
		}		
		
		// Splits on CRLF or LF. Limit -1 keeps trailing empty lines, so a final newline still
		// yields a break. For example, "a\nb" becomes "a<br>&nbsp;&nbsp;b".
		String[] msgLines = instMsgReq.getMsg().split("(\r\n|\n)", -1); 
		StringBuilder msgBuilder = new StringBuilder();
		for(int i = 0; i < msgLines.length; i++){
			if(i > 0){
				msgBuilder.append("<br>&nbsp;&nbsp;");
			}
			// Each line is escaped separately, so markup in the message text shows as literal
			// characters rather than formatting.
			msgBuilder.append(Html.escapeHtml(msgLines[i]));
		}
		String instMsgStr = msgBuilder.toString();
		
		// For an SVC message from a name starting with K and the text "hi", this yields <font
		// color=#DC143C><b>K: </b>hi</font>.
		systemMsg = "<font color=" + msgColor + ">" + systemMsg + instMsgStr + "</font>";
		
		return systemMsg; 
	}		
}
