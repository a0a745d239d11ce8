package navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alravik.android.commonfrontend.R;
import com.alravik.android.content.nav.entities.NavModule;

import java.util.List;

/**
 * Adapter used to display the first level (sections) of section structures.
 * It checks on each {@link com.alravik.android.content.nav.entities.NavModule} to
 * see whether the page is locked, and if locked, displays the lock icon.
 */
public class NavSectionAdapter extends BaseAdapter implements ListAdapter {
    private static String LOG_TAG = "NavSectionAdapter";

    private List<? extends NavModule> modules;
    private boolean displayLocks;
    private LayoutInflater layoutInflater;

    /**
     * The caller's list is kept as given, not copied.
     */
    public NavSectionAdapter (Context context, List<? extends NavModule> modules, boolean displayLocks) {
        this.displayLocks = displayLocks;
        this.modules = modules;
        this.layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

    @Override
    public int getCount() {
        return modules.size();
    }

    public NavModule getNavItem(int position) {
        return modules.get(position);
    }

    /**
     * This is a linear search with equals that returns the first match. It gives -1 when the
     * module is absent or the list is empty.
     */
    public int getPosition(NavModule module) {
        int position = -1;
        for (int i=0; i<modules.size(); i++) {
            if (modules.get(i).equals(module)) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getNavItem(position);
    }

    /**
     * The id is the position, so ids are not stable if the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // If more then one view type is needed this method will need to be updated.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NavModule module = modules.get(position);
        View view = null;
        ViewHolder viewHolder = null;

        // A recycled row reuses the ViewHolder stored in its tag. A new row is inflated with the
        // parent but not attached, so its layout params apply.
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.gcfe__fragment_navigation_first_level_module, parent, false); //Create view from XML
            viewHolder = new ViewHolder();
            viewHolder.textViewLabel = view.findViewById(R.id.gcfe__textViewNavSection);
            viewHolder.imageViewLocked = view.findViewById(R.id.imageViewIconContentLocked);

            view.setTag(viewHolder);
        }
        // Both branches set visibility because a recycled row keeps the lock state of the row it
        // last showed.
        if (displayLock(module, displayLocks)) {
            viewHolder.imageViewLocked.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageViewLocked.setVisibility(View.GONE);
        }

        viewHolder.textViewLabel.setText(module.getDisplayName());


        return view;
    }

    @Override
    public int getViewTypeCount() {
        // If there is only one viewtype
        // Return 1 (One)
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Decides whether to display the lock or not
     *
     * @param module to analyze the lock on
     * @param displayModuleLock indicates whether to display the lock on the display or not
     * @return true if to indicate lock, false if to leave plain
     */
    private boolean displayLock(NavModule module, boolean displayModuleLock) {
        if (!displayModuleLock) return false;
        if (!module.getNavigationType().equals(NavModule.NavType.FOLDER)) {
            return !module.isFree();
        } else {
            // if one of them is free, we display no lock
            for (NavModule child : module.getChildren()) {
                if (child.isFree() ) {
                    return false;
                }
            }
            // If all children are not free, we display lock
            return true;
        }

    }

    private class ViewHolder {
        public TextView textViewLabel;
        public ImageView imageViewLocked;
    }
}
