/*
 * Supplies list rows from the direct children of one NavModule, each with its display name, a lock
 * icon and a regular or bold font. Rows are inflated only when no recycled view is offered, with
 * their text and image views cached in a ViewHolder kept as the view's tag. The lock shows only
 * when locks are enabled and the child is not free; bold marks the child equal to selectedModule.
 */
package navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alravik.android.commonfrontend.R;
import com.alravik.android.content.nav.entities.NavModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used to display the second level (subsections) of section structures.
 * It checks on each {@link com.alravik.android.content.nav.entities.NavModule} to
 * see whether the page is locked, and if locked, displays the lock icon.
 */
public class NavModuleAdapter extends BaseAdapter implements ListAdapter {
    private static String LOG_TAG = "NavModuleAdapter";

    private List<? extends NavModule> usableNavItems;
    private boolean displayLocks;
    private NavModule selectedModule;
    private LayoutInflater layoutInflater;

    Typeface typeFaceReg;
    Typeface typeFaceBold;

    public NavModuleAdapter(Context context, NavModule items, boolean displayLocks, NavModule selectedModule) {
        usableNavItems = new ArrayList<NavModule>();

        this.selectedModule = selectedModule;
        this.displayLocks = displayLocks;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both fonts are read from the app's assets each time an adapter is constructed.
        typeFaceReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        typeFaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        // Only the children become rows; the parent module itself is never listed.
        usableNavItems = items.getChildren();
    }

    public NavModuleAdapter(Context context, NavModule items, boolean displayLocks) {
        // With no selected module, equals(null) is false for every row, so all rows are drawn in
        // the regular font.
        this(context, items, displayLocks, null);
    }

    @Override
    public int getCount() {
        return usableNavItems.size();
    }

    public NavModule getNavItem(int position) {
        return usableNavItems.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getNavItem(position);
    }

    /**
     * Linear scan returning the first index whose item equals module, or -1; for children [A, B,
     * C], B gives 1 and an unlisted module gives -1.
     */
    public int getPosition(NavModule module) {
        int position = -1;
        for (int i = 0; i < usableNavItems.size(); i++) {
            if (usableNavItems.get(i).equals(module)) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not stay with an item if the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Subsections are currently of the same view type
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final NavModule usableNavItem = usableNavItems.get(position);
        ViewHolder viewHolder;

        // A recycled row already holds its ViewHolder in its tag, so only new rows are inflated
        // and searched.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.gcfe__fragment_navigation_second_level_module, null);

            viewHolder = new ViewHolder();
            viewHolder.textView = view.findViewById(R.id.nav_feature_textview);
            viewHolder.imageViewLocked = view.findViewById(R.id.imageViewIconContentLocked);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Visibility is set in both branches because a recycled row may still show the previous
        // item's lock; a non-free item with displayLocks false stays unlocked.
        if (!usableNavItem.isFree() && displayLocks) {
            viewHolder.imageViewLocked.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageViewLocked.setVisibility(View.GONE);
        }
        // The regular font must be restored on recycled rows that were bold.
        if (usableNavItem.equals(selectedModule)) {
            viewHolder.textView.setTypeface(typeFaceBold);
        } else {
            viewHolder.textView.setTypeface(typeFaceReg);
        }
        viewHolder.textView.setText(usableNavItems.get(position).getDisplayName());
        return view;
    }

    /**
     * Must stay in step with getItemViewType, which only returns 0.
     */
    @Override
    public int getViewTypeCount() {
        // Setting all items to be of the same view type.
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private class ViewHolder {
        public TextView textView;
        public ImageView imageViewLocked;
    }
}
