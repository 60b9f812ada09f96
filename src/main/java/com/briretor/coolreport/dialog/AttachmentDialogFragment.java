/*
 * Runs a dialog that collects one attachment, a title plus a chosen file, and hands it to the
 * hosting MainActivity. The attach button shows a FileSelectorDialogFragment targeted at this
 * fragment. When that fragment reports RESULT_OK through onActivityResult, the file's Uri is read
 * back from it by tag and stored in mItem, and the ViewSwitcher flips to show the file name. The
 * OK button checks that both title and file are present before passing mItem on and dismissing.
 */
package com.briretor.coolreport.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.briretor.coolreport.MainActivity;
import com.briretor.coolreport.R;

import java.util.List;

public class AttachmentDialogFragment extends DialogFragment{

	private final static String TAG = "ATTACHMENT_COOLREPORT";
	
	private View mAttachmentDialogView;
	
	/**
	 * Request code given to setTargetFragment; onActivityResult does not check it, only
	 * resultCode.
	 */
	private static final int FILESELECTOR_DIALOG_FRAGMENT=1;
	/**
	 * Tag used both to show the file selector and to find it again in
	 * getFileSelectorDialogFragment, so the two must match.
	 */
	private static final String FILESELECTOR_DIALOG_FRAGMENT_NAME = "FILE_SELECTOR_DIALOG_FRAGMENT";
	
	/**
	 * The attachment being built. It keeps the chosen path between onActivityResult and the OK
	 * click, and is replaced after each successful hand-off so the item already passed on is not
	 * changed later by this dialog.
	 */
	private AttachmentItem mItem = new AttachmentItem();
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAttachmentDialogView=inflater.inflate(R.layout.attachment_info_dialog, null);
    	
    	AlertDialog.Builder attachmentBuilderSingle = new AlertDialog.Builder(getActivity());
		attachmentBuilderSingle.setTitle(getActivity().getText(R.string.prompt_attachment_dialog_info_tile));
		attachmentBuilderSingle.setNegativeButton(getActivity().getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		});
		// The real handler is set on the button after the dialog is shown
		attachmentBuilderSingle.setPositiveButton(getActivity().getText(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		});
		
		Button attachButton = (Button) mAttachmentDialogView.findViewById(R.id.attach_button);
		
		final FileSelectorDialogFragment fileSelectorDialogFragment = new FileSelectorDialogFragment();
		fileSelectorDialogFragment.setTargetFragment(this, FILESELECTOR_DIALOG_FRAGMENT);
		attachButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				fileSelectorDialogFragment.show(getFragmentManager(), FILESELECTOR_DIALOG_FRAGMENT_NAME);
			}
		});
		attachmentBuilderSingle.setView(mAttachmentDialogView);
		
		final AlertDialog dialog = attachmentBuilderSingle.create();
		// The dialog is shown here so getButton returns the positive button. Replacing its
		// listener keeps the dialog open when validation fails, since the builder's listener would
		// dismiss it on any click.
		dialog.show();
		//Al pulsar el botón positivo cierro el dialog
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	EditText attachmentTitle = (EditText)mAttachmentDialogView.findViewById(R.id.attachmentTitleEditText);
		    	View focusView = null;
		    	boolean cancel = false;
		    	
		    	// Compruebo que tenga título
		    	attachmentTitle.setError(null);
		    	if (TextUtils.isEmpty(attachmentTitle.getText().toString())) {
		    		attachmentTitle.setError(getString(R.string.error_empty_title));
		    		focusView = attachmentTitle;
		    		cancel = true;
		    	}
		    	// Both checks run even if the first fails, so a missing title and a missing file
		    	// are reported together.
		    	if(mItem.getPath()==null){
		    		Toast.makeText(getActivity(), R.string.error_empty_attachment, Toast.LENGTH_LONG).show();
		    		cancel = true;
		    	}
		    	if (cancel) {
	    	        // There was an error; focus the first
	    	        // form field with an error.
	    			if(focusView!=null)
	    				focusView.requestFocus();
	    	    } else {
	    	    	mItem.setTitle(attachmentTitle.getText().toString());
		    		((MainActivity)getActivity()).addAttachmentItem(mItem);
		    		mItem = new AttachmentItem();
		    		dismiss();
	    	    }
		    }
		});
		
		
		return dialog;
	}
	
	@Override
	public void onResume() { 
	    Log.d(TAG, "ATTACHMENT (onresume)");
	    super.onResume();      
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "ATTACHMENT_DIALOG (onActivityResultn) inicio");
		
		if(resultCode == Activity.RESULT_OK){
			
			 Uri uri = getFileSelectorDialogFragment().getFileUri();
			 mItem.setPath(uri);
			 Log.d("a", uri+"");
			 
			 List<String> segments = uri.getPathSegments();
			 // The file name is the last path segment; for example, a Uri path
			 // /docs/report/photo.jpg gives photo.jpg.
			 mItem.setFileName(segments.get(segments.size()-1));
			 
			 TextView attachmentTitleInfo = (TextView)mAttachmentDialogView.findViewById(R.id.info_attachment_file_path);
			 Button cancelButtonInfo = (Button)mAttachmentDialogView.findViewById(R.id.info_attachment_cancel_button);
			 final ViewSwitcher vs = (ViewSwitcher)mAttachmentDialogView.findViewById(R.id.viewSwitcher1);
			 
			 attachmentTitleInfo.setText(mItem.getFileName());
			 
			 cancelButtonInfo.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					vs.showPrevious();
				}
			 });
			 
			 // Flips from the attach button to the file info view; the cancel button set above
			 // flips back.
			 vs.showNext();
			 Log.d(TAG, "ATTACHMENT_DIALOG (onActivityResultn) fin");
		}
	}
	
	public FileSelectorDialogFragment getFileSelectorDialogFragment(){
		// Returns null if no fragment with this tag is in the fragment manager.
		return (FileSelectorDialogFragment)getFragmentManager().findFragmentByTag(FILESELECTOR_DIALOG_FRAGMENT_NAME);
	}
	
	
}
