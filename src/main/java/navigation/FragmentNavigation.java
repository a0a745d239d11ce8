package navigation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alravik.android.commonfrontend.R;
import com.alravik.android.content.nav.entities.NavModule;
import com.alravik.android.content.nav.entities.Navigation;

/**
 * FragmentNavigation - Displays the Navigation as well as controls on screen behavior of
 * Navigation selection.
 *
 */
public class FragmentNavigation extends Fragment {
    private static final String LOG_TAG = "FragmentNavigation";
    /**
     * Tags for extras
     * {@see #newInstance}
     */
    private static final String TAG_MAIN_NAV_STRUCTURE = FragmentNavigation.class.getName()
            + "TAG_MAIN_NAV_STRUCTURE";
    /**
     * TAG_SECTION and TAG_MODULE are both argument keys and saved-state keys; onCreate reads
     * TAG_SECTION from the saved state when there is one.
     */
    private static final String TAG_SECTION = FragmentNavigation.class.getName() + "TAG_SECTION";
    private static final String TAG_MODULE = FragmentNavigation.class.getName() + "TAG_MODULE";
    private static final String TAG_DISPLAY_MODULE_LOCKS = FragmentNavigation.class.getName()
            + "TAG_DISPLAY_MODULE_LOCKS";
    private static final String TAG_SCROLL_INDEX = FragmentNavigation.class.getName()
            + "TAG_SCROLL_INDEX";
    private static final String TAG_SCROLL_INDEX_POSITION = FragmentNavigation.class.getName()
            + "TAG_SCROLL_INDEX_POSITION";
    private static final String TAG_SUB_POSITION_INDEX = FragmentNavigation.class.getName()
            + "TAG_SUB_POSITION_INDEX";

    /**
     * A value of -1 means no saved scroll state; onResume restores the scroll only when both
     * values are set.
     */
    private int listItemTopVisibleIndex = -1;
    private int listItemTopVisiblePosition = -1;
    private int listItemSelectedIndex = -1;
    private NavModule currentSelectedMainSection = null;
    private NavModule currentSelectedSubSection = null;
    private NavModule currentAppSection = null;
    private NavModule currentAppModule = null;

    /**
     * Interface used to send results and events back to the parent object.
     * {@see #onAttach} for enforcement.
     */
    public interface NavigationDialogFragmentListener {
        /**
         * Callback used to pass results back to the calling object.
         *
         * @param result contains either a leaf node or a sub nav structure
         */
        public void onNavigationResult(NavModule result);

        /**
         * Callback to signal that the fragment has been detached.
         */
        public void onNavigationFragmentDetached();
    }

    private ListView listViewSections;
    private ListView listViewModules;

    private Navigation mainNavStructure;
    private NavModuleAdapter moduleAdapter;
    private NavigationDialogFragmentListener navigationDialogFragmentListener;
    private boolean displayModuleLocks;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sections   the {@link Navigation} structure holding all modules.
     * @param mainAppNav the {@link NavModule} that it is currently pointing to.
     * @return A new instance of fragment {@link FragmentNavigation}.
     */
    public static FragmentNavigation newInstance(Navigation sections, NavModule mainAppNav, NavModule firstSubnode, boolean displayModuleLocks) {
        // Only the names of mainAppNav and firstSubnode are stored, so both must be non-null. They
        // are resolved by name again in onCreate.
        Log.d(LOG_TAG, "displayModuleLocks: " + displayModuleLocks);
        FragmentNavigation fragment = new FragmentNavigation();
        Bundle args = new Bundle();
        args.putSerializable(TAG_MAIN_NAV_STRUCTURE, sections);
        args.putString(TAG_SECTION, mainAppNav.getName());
        args.putString(TAG_MODULE, firstSubnode.getName());
        args.putBoolean(TAG_DISPLAY_MODULE_LOCKS, displayModuleLocks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this constructor, so all inputs must come through
     * newInstance arguments.
     */
    public FragmentNavigation() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // firstSubnode is looked up inside the mainAppNav section, so it is expected to be one of
        // that section's children.
        mainNavStructure = (Navigation) getArguments().getSerializable(TAG_MAIN_NAV_STRUCTURE);
        currentAppSection = mainNavStructure.getModuleByName(getArguments().getString(TAG_SECTION));
        currentAppModule = currentAppSection.getModuleByName(getArguments().getString(TAG_MODULE));

        displayModuleLocks = getArguments().getBoolean(TAG_DISPLAY_MODULE_LOCKS);

        // The local private variables are set in parallel to help
        // with changing highlight colors
        currentSelectedSubSection = currentAppModule;

        // If there's no attached savedInstanceState we assume
        // as such this is the first loading. Use the pass in values
        // to set up the first loading.
        if (savedInstanceState != null) {
            // We have a savedInstance so we do not want to use the default, start up values
            currentSelectedMainSection = mainNavStructure.getModuleByName(savedInstanceState.getString(TAG_SECTION));
        } else {
            // No savedInstance, so use the start up values
            currentSelectedMainSection = currentAppSection;
        }

    }

    /**
     * The activity must implement NavigationDialogFragmentListener; otherwise this cast throws
     * ClassCastException on attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Currently the attached activity has to implement the listener interface.
        navigationDialogFragmentListener = (NavigationDialogFragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.gcfe__fragment_navigation, container, false);

        // Reference the list items from the layout
        listViewSections = view.findViewById(R.id.viewGroupSections);
        listViewModules = view.findViewById(R.id.listViewModule);

        // Set up the click listeners
        listViewSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapters has the information the determine if
                // to move to the next layer or to return the selected result to the
                // calling activity.
                final NavSectionAdapter adapter = (NavSectionAdapter) parent.getAdapter();
                NavModule item = adapter.getNavItem(position);
                // A FOLDER opens its children in the module list and stays on this screen. Any
                // other type is handed straight to the activity.
                if (item.getNavigationType().equals(NavModule.NavType.FOLDER)) {
                    listViewSections.setItemChecked(position, true);
                    currentSelectedMainSection = (NavModule) adapter.getItem(position);
                    updateUI(currentSelectedMainSection);
                } else {
                    // Valid NavModule, just send up the stack
                    navigationDialogFragmentListener.onNavigationResult(item);
                }

            }
        });
        listViewModules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This reads the field rather than the parent's adapter. updateUI replaces the
                // field, so clicks always resolve against the folder currently shown.
                final NavModuleAdapter adapter = moduleAdapter;
                NavModule item = adapter.getNavItem(position);
                navigationDialogFragmentListener.onNavigationResult(item);
            }
        });

        // Saved instance will need to be called when the device is rotated.
        // Just saving the location of the position.
        if (savedInstanceState != null) {
            // These are only read here; onResume applies them after the views exist.
            listItemTopVisibleIndex = savedInstanceState.getInt(TAG_SCROLL_INDEX, -1);
            listItemTopVisiblePosition = savedInstanceState.getInt(TAG_SCROLL_INDEX_POSITION, -1);
            listItemSelectedIndex = savedInstanceState.getInt(TAG_SUB_POSITION_INDEX, -1);
        }

        // TODO: Move of default values in case they're blank.
        if (currentSelectedMainSection == null) {
            // This falls back to the first top-level module. An empty module list makes get(0)
            // throw.
            currentSelectedMainSection = mainNavStructure.getAllModules().get(0);
        }

        listViewSections.setAdapter(new NavSectionAdapter(this.getActivity(), mainNavStructure.getAllModules(), displayModuleLocks));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start so the section list re-highlights the current folder and
        // rebuilds its module list. indexOf gives -1 if the section is not in the list.
        int position = mainNavStructure.getAllModules().indexOf(currentSelectedMainSection);
        listViewSections.setSelection(position);
        listViewSections.setItemChecked(position, true);
        updateUI(currentSelectedMainSection);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is notified before the reference is cleared, so the fragment keeps no hold
        // on the activity after detaching.
        navigationDialogFragmentListener.onNavigationFragmentDetached();
        navigationDialogFragmentListener = null;
    }

    @Override
    public void onResume() {
        // The position is restored only when both the index and the offset were saved.
        if ((listItemTopVisibleIndex != -1) && (listItemTopVisiblePosition != -1)) {
            // Setting a specific position in the list.
            listViewModules.setSelectionFromTop(listItemTopVisibleIndex,
                    listItemTopVisiblePosition);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The paranoia about NPE of the void this way
        if (listViewModules != null) {
            // This retrieves the position of the list item.
            // When the orientation changes this should record its position
            // and set it as such.
            listItemTopVisibleIndex = listViewModules.getFirstVisiblePosition();
            // The first child is the top visible row. Its top offset is negative when the row is
            // partly scrolled off, for example row 12 at -40 restores via setSelectionFromTop(12,
            // -40). With no children, the offset falls back to 0.
            View listItemView = listViewModules.getChildAt(0);
            listItemTopVisiblePosition = (listItemView == null ? 0 : listItemView.getTop());

            // Load up the bundle with the current positions
            outState.putString(TAG_SECTION, currentSelectedMainSection.toString());
            outState.putString(TAG_MODULE, currentSelectedSubSection.toString());
            outState.putInt(TAG_SCROLL_INDEX, listItemTopVisibleIndex);
            outState.putInt(TAG_SCROLL_INDEX_POSITION, listItemTopVisiblePosition);
            outState.putInt(TAG_SUB_POSITION_INDEX, listItemSelectedIndex);
        }

    }

    /**
     * This builds a fresh module adapter for the given folder and replaces the one the module list
     * click handler uses. It checks the app's current module only if it is among the folder's
     * children. Then it scrolls currentSelectedSubSection to the top.
     */
    private void updateUI(NavModule module) {
        moduleAdapter = new NavModuleAdapter(this.getActivity(), module, displayModuleLocks);
        listViewModules.setAdapter(moduleAdapter);

        //Check to see if we have a matching module from the list of children
        int position = module.getChildren().indexOf(currentAppModule);
        if (position != -1) {
            listViewModules.setItemChecked(position, true);
        }

        listViewModules.invalidate();
        listViewModules.setSelectionFromTop(moduleAdapter.getPosition(currentSelectedSubSection), 0);
    }

}
