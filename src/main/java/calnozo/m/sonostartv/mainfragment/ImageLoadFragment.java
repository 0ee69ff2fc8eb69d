/*
 * Serves as an abstract base for list screens that show images through Universal Image Loader.
 * onCreateView inflates the list layout, builds the image options and finds the views. It then
 * calls views(), which runs the subclass's init() before initView(). init() must therefore set
 * adapter and onItemClickListener, because initView hands both to the ListView. Delete mode
 * changes the layout weights so a delete bar shares the height with the list. DataAdapter keeps a
 * checked flag for each position for that mode.
 */
package calnozo.m.sonostartv.mainfragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import calnozo.m.sonostartv.MainActivity;
import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.database.DBHelper;

public abstract class ImageLoadFragment extends Fragment {

    LinearLayout view;
    ListView listView;
    DataAdapter adapter;
    LinearLayout delete_linear;
    TextView allSelectTextView, deleteTextView;
    AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Only a flag for subclasses: deleteInit sets it, and nothing in this class reads it except
     * isDelete.
     */
    private boolean isDeleteModule = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.list_view, null);
        // Same options as the home screen: placeholders while loading or for empty URIs, an error
        // drawable on failure, and memory and disc caching.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)

                .displayer(new SimpleBitmapDisplayer())
                .build();
        // findView must run first, because initView uses the listView and delete_linear it
        // assigns.
        findView();
        views();
        return view;
    }

    /**
     * Does nothing once onDestroy has cleared view. Otherwise it refreshes the list and then asks
     * MainActivity, which this cast requires as the host, to update its item name.
     */
    public void views() {
        if (view != null) {
            init();
            initView();
            ((MainActivity) getActivity()).setItemName();
        }

    }


    public abstract void init();

    /**
     * Gives the list weight 9 and the delete bar weight 1, so the bar takes a tenth of the height.
     * It is skipped if either view is missing.
     */
    protected void createDeleteView() {
        if (listView != null && delete_linear != null) {
            delete_params.weight = 1;
            layoutParams.weight = 9;
            listView.setLayoutParams(layoutParams);
            delete_linear.setLayoutParams(delete_params);
        }
    }


    protected DisplayImageOptions options;


    private void findView() {
        listView = (ListView) view.findViewById(R.id.main_list_content);
        delete_linear = (LinearLayout) view.findViewById(R.id.delete_linear);
        allSelectTextView = (TextView) view.findViewById(R.id.allselect);
        deleteTextView = (TextView) view.findViewById(R.id.delete_item);

        // Mark every item as checked
        allSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.setCheck(i, true);
                    }
                    adapter.notifyDataSetChanged();
                }


            }
        });

    }

    DBHelper dbHelper = DBHelper.createDBHelper(getActivity());

    /**
     * Both params start with a height of 0, so only their weights divide the parent's height. The
     * same objects are changed and set again, and it is the setLayoutParams call that applies the
     * new weights.
     */
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
    LinearLayout.LayoutParams delete_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

    /**
     * Normal mode: the list gets weight 10 and the delete bar weight 0, which leaves the bar with
     * no height.
     */
    public void initView() {

        listView.setDivider(null);
        listView.setAdapter(adapter);
        layoutParams.weight = 10;
        listView.setOnItemClickListener(onItemClickListener);
        listView.setLayoutParams(layoutParams);
        delete_params.weight = 0;
        delete_linear.setLayoutParams(delete_params);


    }

    /**
     * initView first resets the weights to normal mode. createDeleteView then switches them to the
     * 9:1 split.
     */
    public void deleteInit() {
        setDeleteStatus(true);
        initView();
        createDeleteView();
    }

    public void setDeleteStatus(boolean isdelete) {
        isDeleteModule = isdelete;
    }

    public boolean isDelete() {
        return isDeleteModule;
    }

    /**
     * Clears the view references, so a later views() call is skipped by its null check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listView = null;
        adapter = null;
        onItemClickListener = null;
        view = null;
    }


    /**
     * Adapter base that holds the data list and a SparseArray of checked flags keyed by position.
     * Subclasses supply getView.
     */
    protected abstract class DataAdapter<T> extends BaseAdapter {

        LayoutInflater inflater;
        List<T> recordDatas;
        SparseArray<Boolean> sparse;


        /**
         * The list must not be null, because its size is read at once. Every position starts
         * unchecked.
         */
        public DataAdapter(List<T> recordDatas, Context ctx) {
            this.recordDatas = recordDatas;
            inflater = LayoutInflater.from(ctx);
            sparse = new SparseArray<>(recordDatas.size());
            initSparse();
        }


        /**
         * Overwrites the flag for that position. A position beyond the data is stored as well.
         */
        public void setCheck(int num,boolean isclick){
            sparse.put(num,isclick);
        }

        private void initSparse() {

            for (int i = 0; i < getCount(); i++) {
                sparse.put(i, false);
            }
        }


        /**
         * Replaces only the list. The checked flags keep their old positions, and nothing here
         * calls notifyDataSetChanged.
         */
        public void setData(List<T> recordData) {
            this.recordDatas = recordData;
        }

        @Override
        public int getCount() {
            return recordDatas.size();
        }

        @Override
        public T getItem(int position) {
            return recordDatas.get(position);
        }


        public SparseArray<Boolean> getSparseArray() {
            return sparse;
        }


        /**
         * Returns 0 for every row, so item ids cannot tell rows apart.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

    }

    /**
     * Same first-display fade as the home screen. Its static URI list belongs to this class,
     * separate from the home screen's list.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

}
