/*
 * Shows either the privacy policy or the terms of service, chosen by an int code. The code comes
 * in through newInstance, is saved under Content_Key in onSaveInstanceState and is read back in
 * onCreate. There LegalDocument.fromCode maps it to the layout and title that onCreateView and
 * onCreateOptionsMenu use later. The menu offers a link to the other document, and the terms
 * layout gets HTML text with clickable links.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdetec.lib.util.Codes.LegalDocument;
import com.valdetec.swiftapp.R;

public class LegalFragment extends Fragment {

	private ActionBar actionBar;
	private Activity activity;
	/**
	 * Raw code passed to LegalDocument.fromCode; it is the only state this fragment writes to the
	 * saved bundle.
	 */
	private int contentKey;
	/**
	 * These starting values for layoutRes and contentType stay in effect only when the switch in
	 * onCreate matches neither case.
	 */
	private int layoutRes = R.layout.legal_privacy_policy_frag;
	private LegalDocument contentType = LegalDocument.TERMS_OF_SERVICE;
	private int titleRes;

	public static LegalFragment newInstance(int contentKey) {
		LegalFragment instance = new LegalFragment();
		
		instance.contentKey = contentKey;
		
		return instance;
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		
		if (ctx instanceof Activity) {
			activity = (Activity) ctx;
			actionBar = activity.getActionBar();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// A non-null icicle means the system rebuilt the fragment through the no-arg constructor,
		// so the key set by newInstance is gone and must come from the saved state.
		if (icicle != null) {
			contentKey = icicle.getInt("Content_Key");
		}
		contentType = LegalDocument.fromCode(contentKey);
		
		switch (contentType) {
			case PRIVACY_POLICY:
				layoutRes = R.layout.legal_privacy_policy_frag;
				titleRes = R.string.titlePrivacyPolicy;
				
				break;
			case TERMS_OF_SERVICE:
				layoutRes = R.layout.legal_terms_of_service_frag;
				titleRes = R.string.lblLegalTermsOfService;
				
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		/*
		 * Setup action bar
		 */
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_swift_logo_bw);
		
		LayoutInflater li = activity.getLayoutInflater();
		View v = li.inflate(R.layout.action_bar, null);
		TextView tv = (TextView) v.findViewById(R.id.actionBarTitleTv);
		tv.setText(titleRes);
		tv.setTextColor(getResources().getColor(R.color.black));
		actionBar.setCustomView(v);
		
		// Only the item for the other document is made visible: terms show the privacy policy
		// item, and anything else shows the condition-of-use item.
		if (contentType == LegalDocument.TERMS_OF_SERVICE) {
			menu.findItem(R.id.abMnLegalPrivacyPolicyItem).setVisible(true);
		} else {
			menu.findItem(R.id.abMnLegalConditionOfUseItem).setVisible(true);			
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle icicle) {
		View rootView = inflater.inflate(layoutRes, container, false);
		
		// The view is looked up only for terms, the case that inflates the terms layout.
		if (contentType == LegalDocument.TERMS_OF_SERVICE) {
			TextView tv = (TextView) rootView.findViewById(R.id.legalTosBtTosTv);
			// Html.fromHtml turns the anchor tags into URL spans inside the returned text.
			tv.setText(Html.fromHtml("Northwind uses Braintree, a division of PayPal, Inc. (Braintree) " +
					"for payment processing. In order for you to use Braintree's payment " +
					"processing services, you must read and agree to the Commercial Entity " +
					"User Agreement (CEA) available at " +
					"<a href='https://www.braintreepayments.com/legal/bank-agreement'>https://www.braintreepayments.com/legal/bank-agreement</a> and the Payment Services Agreement available " +
					"at <a href='https://www.braintreepayments.com/legal/gateway-agreement'>https://www.braintreepayments.com/legal/gateway-agreement.</a>" +
					" By accepting this Agreement, you agree: (a) that you have downloaded or " +
					"printed the CEA, and (b) that you have reviewed and agree to the CEA." +
					"If you have questions regarding the CEA or the PSA, please contact Braintree at 877.434.2894."));
			// Without LinkMovementMethod the spans are drawn, but tapping them does nothing.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		setHasOptionsMenu(true);
		
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		
		// Pairs with the read in onCreate, so the two key strings must match.
		icicle.putInt("Content_Key", contentKey);
	}

}
