package com.belrofen.flap.service.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrofen.flap.util.BitmapUtil;
import com.belrofen.flap.util.FLAPUtil;

import java.io.IOException;

/**
 * A FLAP message shown as a dialog, reporting back to its delegate.
 */
public class FLAPMessage
{
	private FLAPMessageDelegate messageDelegate;
	/**
	 * Body view built by the constructor. It stays null for styles other than LONG and IMAGE, or
	 * when the image fails to load.
	 */
	View view = null;

	
	FLAPMessageData data;
	
	/*=========================================================================
	 * Accessors.
	 */
	public void setMessageDelegate(FLAPMessageDelegate delegate)
	{
		messageDelegate = delegate;
	}
	
	public String getPlacement()
	{
		return data.placement;
	}
	
	public FLAPMessageActionType getActionType()
	{
		return data.actionType;
	}
	
	public String getAction()
	{
		return data.action;
	}
	
	/*=========================================================================
	 * 1. Initialization.
	 */

	/**
	 * Builds the body view for long and image styles.
	 */
	public FLAPMessage(FLAPMessageData messageData)
	{
                
		this.data = messageData;
        // Builds views with the root activity on the calling thread. For IMAGE, the bitmap load
        // also runs on this thread.
        switch (data.style)
        {
        case LONG:
                TextView text = new TextView(FLAPUtil.getRootActivity());
                text.setText(data.textString);
                text.setTextSize(0.8f);
                view = text;
                break;
        case IMAGE:
                ImageView imageView = new ImageView(FLAPUtil.getRootActivity());
                try
                {
                	Bitmap bitmap = BitmapUtil.loadBitmapFromURL(data.imageURI);
                	imageView.setImageBitmap(bitmap);
                	view = imageView;
                }
                catch (IOException e)
                {
                	//image won't be shown. Continue to display remaining message.
                	e.printStackTrace();                                
                }
                
                break;
        default:
                break;
        }

	}
	
	
	/*=========================================================================
	 * 2. Show the message.
	 */

	/**
	 * Can call from the main thread or another thread.
	 * Pass the activity who's view you want the message to pop up in. 
	 */
	public void show(final Activity activity) 
	{
		// A forced action runs before the dialog appears. confirm() then skips it, so it runs only
		// once.
		if (data.forceAction) {
			doAction(activity);
		}
		showStyled(activity, data.style);
	}
	
	private void showStyled(final Activity activity, FLAPMessageStyle mStyle) 
	{
        // Container for the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(data.titleString);

        // For LONG, the text is already in the TextView body, so no message string is set.
        if (FLAPMessageStyle.LONG == data.style) {
        	// End up using a View as the main body of the dialog.
        } else {
        	// End up using a String as the main body of the dialog.
        	builder.setMessage(data.textString);
        }

        // A button is added only for a non-null, non-empty label.
        if ((null != data.confirmString) && (0 != data.confirmString.length())) {
        	builder.setPositiveButton(data.confirmString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                	confirm(activity);
                }
            });
        }        

        if ((null != data.cancelString) && (0 != data.cancelString.length())) {
        	builder.setNegativeButton(data.cancelString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                	cancel(activity);
                }
            });
        }

        // Do the view thing.
		if (0 != data.expiresUnixTimestamp) {
			// Construct: group the message and expiry date together.
			LinearLayout grouper = new LinearLayout(activity);
			grouper.setOrientation(LinearLayout.VERTICAL);
			if (null != view) {									// Add the View as the top half, if we have one.
				grouper.addView(view);
			}
			
			TextView lower = new TextView(activity);			// Add the expiry date as the bottom half.
			lower.setText(expiryDateString());
			lower.setTextColor(Color.YELLOW);
			lower.setGravity(Gravity.CENTER);
			lower.setTextSize(1.1f);
			grouper.addView(lower);
			
			// The body becomes the grouper holding the original view plus the expiry line.
			view = grouper;
		}
		
		// If a View exists, set it as the body of the dialog.
		if (null != view) {
			builder.setView(view);
		}
        

        builder.setCancelable(false);
        
        
		// Only builder.show() is posted to the UI thread. The views above are built on the
		// caller's thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
			}
		});
	}
	
	private String expiryDateString() {
		long now = System.currentTimeMillis() / 1000;
		
		// Seconds left, truncated to int. For example, 98400 s gives "Expires in 1 day, 3 hours!"
		// and leftover minutes are dropped.
		int timeUntilExpiry = (int) (data.expiresUnixTimestamp - now);
		
		StringBuilder expiry = new StringBuilder();
		expiry.append("Expires in ");
		int days = timeUntilExpiry / (60*60*24);
		// Two or more days use "days"; exactly one uses "day". Zero or negative days add nothing.
		if (1 < days) {
			timeUntilExpiry -= (days * (60*60*24));
			expiry.append(days).append(" days, ");
		} else
		if (1 == days) {
			timeUntilExpiry -= (days * (60*60*24));
			expiry.append(days).append(" day, ");			
		}
		
		int hours = timeUntilExpiry / (60*60);
		if (0 < hours) {
			int difference = hours * (60*60);
			timeUntilExpiry -= difference;
		}
		// With no whole hour and no whole day, including when already past expiry, the result is
		// "Expires soon!".
		if (1 < hours) {
			expiry.append(hours).append(" hours!");
		} else
		if (1 == hours) {
			expiry.append(hours).append(" hour!");
		} else {
			// fractional hours remain. Fail.
			// Might also want to look for cases in which neither hours nor days > 0
			if (0 >= days) {
				return "Expires soon!";
			}
		}
		
		return expiry.toString();
	}
	
	/**
	 * Reports the view URI, then notifies the delegate. A delegate must already be set.
	 */
	void cancel(Activity activity)
	{
		// TODO: report cancel (i.e. report click of the "Cancel" button.
		reportView();		// For now, report a view (similar result, better than nothing).
		messageDelegate.messageCancelled();
	}
	
	void confirm(Activity activity) 
	{
		// A click is reported here only for APP_SPECIFIC, and only when the delegate does not
		// report actions itself.
		if ((FLAPMessageActionType.APP_SPECIFIC == data.actionType) && (!messageDelegate.handlesActionReporting())) {
			reportClick();
		}
		// Perform the action unless it was already forced when shown.
		if(!data.forceAction)
		{
			doAction(activity);
		}
		
		// The delegate is notified after any action has run.
		messageDelegate.messageConfirmed();
	}
	


    void doAction(Activity activity)
    {
    	//TODO: Implement the report reaction (i.e. report click, what property is it?!?!?!)
        switch (data.actionType)
        {
        
        // Both browser types take the same path: an ACTION_VIEW intent on the action URI.
        case EXTERNAL_BROWSER:
        case INTERNAL_BROWSER:
                browserAction(activity);
                break;
        case APP_SPECIFIC:
                delegateAction();
                break;
        default:
                break;
        }
    }
	

	void browserAction(Activity activity) 
	{
		// A null or empty action opens nothing.
		if ((null != data.action) && (0 != data.action.length())) {
			Uri uri = Uri.parse(data.action);
			Intent myIntent  = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(myIntent);
		}
	}

	void delegateAction() 
	{
		messageDelegate.handleAction(data.action);
	}
	
	public void reportView()
	{
		new FLAPMessageReportService().reportAtURI( data.viewURI );
	}
	
	public void reportClick()
	{
		new FLAPMessageReportService().reportAtURI( data.clickURI );
	}
}
