package cn.yf.tecw501.notifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.yf.tecw501.R;

import java.util.ArrayList;

/**
 * Check box list of applications. The selection lives in mSelectedList, and checking or unchecking
 * a row edits that list directly.
 */
@SuppressLint("NewApi")
public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * The activity that creates an instance of this class.
	 */
	private final Context mContext;
	/**
	 * The package manager to get the icons and labels of applications.
	 */
	private final PackageManager mPackageManager;
	/**
	 * List of Android applications to show.
	 */
	private final ApplicationInfo[] mApplicationInfos;
	/**
	 * Package names of the currently selected Android applications.
	 */
	public ArrayList<String> mSelectedList;

	/**
	 * Constructor
	 * 
	 * @param pContext
	 *            The activity that creates an instance of this class.
	 * @param pApplicationInfos
	 *            List of Android applications to show.
	 * @param pSelectedApplications
	 *            Package names of the currently selected Android applications.
	 */
	public ApplicationAdapter(final Context pContext, final ApplicationInfo[] pApplicationInfos, final ArrayList<String> pSelectedApplications) {
		super(pContext, R.layout.listview_item_checkbox, pApplicationInfos);

		mContext = pContext;
		mPackageManager = pContext.getPackageManager();
		mApplicationInfos = pApplicationInfos;
		// Stores the caller's list itself, so the caller sees every change made by
		// onCheckedChanged.
		mSelectedList = pSelectedApplications;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		ListViewHolder sListViewHolder;
		View mConvertView = pConvertView;

		if (mConvertView == null) {
			LayoutInflater sLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mConvertView = sLayoutInflater.inflate(R.layout.listview_item_checkbox, null, false);

			sListViewHolder = new ListViewHolder();
			sListViewHolder.textView = (TextView) mConvertView.findViewById(R.id.textView);
			sListViewHolder.imageView = (ImageView) mConvertView.findViewById(R.id.image);
			sListViewHolder.chkEnabled = (CheckBox) mConvertView.findViewById(R.id.chk);
			// Listeners are attached only when a row is inflated. Reused rows keep them and only
			// get their contents refreshed below.
			sListViewHolder.chkEnabled.setOnCheckedChangeListener(this);

			mConvertView.setOnClickListener(this);
			mConvertView.setOnCreateContextMenuListener(null);
			mConvertView.setTag(sListViewHolder);
		} else {
			sListViewHolder = (ListViewHolder) mConvertView.getTag();
		}

		ApplicationInfo mApplicationInfo = mApplicationInfos[pPosition];

		String appName = this.mPackageManager.getApplicationLabel(mApplicationInfo).toString();
		if (appName != null) {
			sListViewHolder.textView.setText(appName);
		} else {
			sListViewHolder.textView.setText("");
		}

		Drawable icon = null;
		try {
			// A NullPointerException here is ignored. With no icon, a reused row keeps the icon it
			// showed before.
			icon = mApplicationInfo.loadIcon(this.mPackageManager);
		} catch (NullPointerException e) { }
		if (icon != null) {
			sListViewHolder.imageView.setImageDrawable(icon);
		}

		// Obtain a reference to the element from its package name.
		sListViewHolder.chkEnabled.setTag(mApplicationInfo.packageName);

		// Search for this application if it is selected or not.
		boolean boolSelected = false;
		// The match ignores case, while contains and remove in onCheckedChanged are
		// case-sensitive.
		for (String strPackage : mSelectedList) {
			if (mApplicationInfo.packageName.equalsIgnoreCase(strPackage)) {
				boolSelected = true;
				break;
			}
		}
		// setChecked can fire onCheckedChanged. The tag must already hold this row's package, or a
		// reused row would add or remove the previous application.
		sListViewHolder.chkEnabled.setChecked(boolSelected);

		return mConvertView;
	}

	/**
	 * Clicking a row toggles its check box.
	 */
	@Override
	public void onClick(final View pView) {
		// performClick toggles the check box, which then updates the selection through
		// onCheckedChanged.
		final CheckBox pWrapper = (CheckBox) pView.findViewById(R.id.chk);
		pWrapper.performClick();
	}

	/**
	 * Called when the checked state of a compound button has changed.
	 * 
	 * @param pCompoundButton
	 *            The compound button view whose state has changed.
	 * @param pBoolean
	 *            The new checked state of buttonView.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton pCompoundButton, final boolean pBoolean) {
		final String packageName = (String) pCompoundButton.getTag();

		// Rows whose tag is an empty package name never change the selection.
		if (!packageName.isEmpty()) {
			// If the checkBox is checked, add this item to selected list.
			if (pBoolean) {
				// Adds only when absent, so checking never creates duplicates.
				if (!mSelectedList.contains(packageName)) {
					mSelectedList.add(packageName);
				}
			}
			else {
				// Removes every copy, including duplicates already in the caller's list.
				while (mSelectedList.contains(packageName)) {
					mSelectedList.remove(packageName);
				}
			}
		}
	}

	/**
	 * Static Class for custom list view. This increases the performance of the list view.
	 */
	public static class ListViewHolder {
		/**
		 * The text view of a list view item.
		 */
		public TextView textView;
		/**
		 * The image view of a list view item.
		 */
		public ImageView imageView;
		/**
		 * The check box view of a list view item.
		 */
		public CheckBox chkEnabled;
	}
}
