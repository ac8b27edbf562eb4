/*
 * Fills one feedback list row from an SvcFeedback. The constructor looks up the row's rating bar
 * and text views by id, then writes into them the rating, the resource-type name, the row number,
 * the requester name, the formatted creation time and the feedback text. All work happens during
 * construction, so nothing needs calling afterwards.
 */
package com.valdetec.swiftapp.listitem;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;

public class FeedbackRowBinder {
  private View rootView;
  private SvcFeedback feedback;
  private int rowNumber;
  private RatingBar ratingBar;
  private TextView rsrcTypeText;
  private TextView rowNumText;
  private TextView reqUserText;
  private TextView feedbackDtText;
  private TextView feedbacksText;

  /**
   * bindViews must run before populate, because populate writes into the view fields that
   * bindViews assigns; with the order swapped those fields would still be null.
   */
  public FeedbackRowBinder(View rootView, SvcFeedback feedback, int rowNumber, int sessionUserId ) {
    this.rootView = rootView;
    this.feedback = feedback;
    this.rowNumber = rowNumber;
    bindViews();
    populate();
  }

  private void bindViews(){
    ratingBar = (RatingBar)rootView.findViewById(R.id.svcFeedbackDlgLvRatingRb);
    rsrcTypeText = (TextView)rootView.findViewById(R.id.svcFeedbackDlgLvRsrcTypeTv);
    rowNumText = (TextView)rootView.findViewById(R.id.svcFeedbackDlgLvRowNbrTv);
    reqUserText = (TextView)rootView.findViewById(R.id.svcFeedbackDlgLvReqUserTv);
    feedbackDtText = (TextView)rootView.findViewById(R.id.svcFeedbackDlgLvFeedbackDtTv);
    feedbacksText = (TextView)rootView.findViewById(R.id.svcFeedbackDlgLvFeedbacksTv);
  }

  private void populate(){
    ratingBar.setRating(feedback.getRating());
    // The stored resource-type code is turned into a display name through Codes.ServiceCategory
    // rather than shown as a number.
    rsrcTypeText.setText(Codes.ServiceCategory.nameFromCode(feedback.getRsrcType()));
    rowNumText.setText(String.valueOf(rowNumber));
    reqUserText.setText(feedback.getReqName());
    feedbackDtText.setText(SaUtil.formatDateTime(feedback.getCrtDt(), Codes.DateFormatPattern.DT_FMT));
    feedbacksText.setText(feedback.getFeedback());
  }
}
