/*
 * Binds app items to rows of app_item_layout, reusing recycled rows, and chooses per row whether
 * the icon goes through a local file in the app's private icon directory or the network URL. The
 * new badge takes precedence over the update badge, and exactly one of the installed and
 * not-installed marks is visible. The fragment switches forced network icons on for a response it
 * asked to force and off again when the drawer closes.
 */
package com.minenia.utlib.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.t;
import com.a.a.w;
import com.a.a.x;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * Custom App List Adapter.
 */
public class AppListAdapter extends ArrayAdapter<AppItem> {
	private Context context;
	private String iconDir;
	private boolean forceNetworkIcons;

	public AppListAdapter(Context context) {
		super(context, 0);
		
		this.context = context;
		forceNetworkIcons = false;
		
		// The path ends in a separator so iconName can be appended directly; the directory is
		// created here once if it is absent.
		iconDir = context.getFilesDir().getPath() + File.separator + "utilities/applist/icons" + File.separator;
		File p = new File(iconDir);
		if (!p.exists()) {
		    p.mkdirs();
		}
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.app_item_layout, parent, false);
        }else{
            v = convertView;
        }
        final AppItem listItem = getItem(position);
        final ImageView menuIcon = (ImageView)v.findViewById(R.id.LutMenuIcon);
        final ImageView installedIcon = (ImageView)v.findViewById(R.id.LutInstalled);
        final ImageView notInstalledIcon = (ImageView)v.findViewById(R.id.LutNoInstall);
        final ImageView newBadge = (ImageView)v.findViewById(R.id.LutBdgNew);
        final ImageView updateBadge = (ImageView)v.findViewById(R.id.LutBdgUp);
        final TextView menuTitle = (TextView)v.findViewById(R.id.LutMenuTitle);
        final TextView menuSub = (TextView)v.findViewById(R.id.LutMenuSub);

        // The same iconName from the list JSON builds both the local path and the network URL.
        final String localFile = iconDir + listItem.iconName;
        final String netFile   = "https://doc.apps.example/utils/icon/" + listItem.iconName;
        
        
        final File lcFile = new File(localFile);
        // A name whose canonical path lands outside iconDir, such as one starting with ../, takes
        // this branch, and only the network URL is passed on, with no local file.
        if (!isInIconDir(lcFile)) {
            t.a(context).a(netFile).a(menuIcon);
        } else if (forceNetworkIcons) {
            x.a(t.a(context));
            t.a(context).a(netFile).c().a(new w(localFile)).a(menuIcon);
        } else {
            // Normal mode prefers an existing local file; otherwise it uses netFile and passes
            // localFile along in a w.
            if (lcFile.exists()) {
                t.a(context).a(lcFile).a(menuIcon);
            } else {
                t.a(context).a(netFile).a(new w(localFile)).a(menuIcon);
            }
        }
        
        // isNew hides the update badge even when hasUpdate is also set.
        if (listItem.isNew) {
            newBadge.setVisibility(View.VISIBLE);
            updateBadge.setVisibility(View.GONE);
        } else {
            newBadge.setVisibility(View.GONE);
            if (listItem.hasUpdate) {
                updateBadge.setVisibility(View.VISIBLE);
            } else {
                updateBadge.setVisibility(View.GONE);
            }
        }
        
        if (listItem.installed) {
            installedIcon.setVisibility(View.VISIBLE);
            notInstalledIcon.setVisibility(View.GONE);
        } else {
            installedIcon.setVisibility(View.GONE);
            notInstalledIcon.setVisibility(View.VISIBLE);
        }
        
        menuTitle.setText(listItem.title);
        menuSub.setText(listItem.description);
        
        return v;
    }

    public void addItems(ArrayList<AppItem> items) {
        super.addAll(items);
    }

    /**
     * Canonical paths resolve .. segments before the prefix test; base ends in a separator, so a
     * sibling directory such as icons2 does not match. An IOException counts as outside.
     */
    private boolean isInIconDir(File file) {
        try {
            final String base = new File(iconDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    public void setForceNetworkIcons(boolean b) {
        forceNetworkIcons = b;
    }
}
