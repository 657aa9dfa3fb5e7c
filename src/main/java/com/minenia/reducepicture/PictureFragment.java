/*
 * Shows one bucket of images as a staggered thumbnail grid with two menu bars: a normal bar for
 * going up and choosing sort order, and a multi-select bar for bulk resize, share or delete. Order
 * and mode are fields set through setModeAndOrder, and reloadLoader restarts loader 200 with them,
 * so its callbacks build a MediaUris query and swap the cursor into ThumbnailAdapter. The adapter
 * reports selection counts back through onSelectionCountChanged, which relabels the selection
 * spinner and enables the bulk buttons. Image actions go to the host activity through
 * ThumbnailActionListener.
 */
package com.minenia.reducepicture;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.evrofen.lib.base.DebugLog;
import com.evrofen.lib.base.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PictureFragment extends Fragment implements ThumbnailAdapter.SelectionListener {

    /**
     * Implemented by the host activity. The selection maps passed out are the adapter's
     * checkedIds, keyed by image id.
     */
    public interface ThumbnailActionListener {
        public void onImageClicked(long id);
        public void goUp();
        public void resizeSelected(HashMap<Long, Boolean> selection);
        public void deleteSelected(HashMap<Long, Boolean> selection);
        public void shareSelected(HashMap<Long, Boolean> selection);
    }


    /**
     * A null bucketId makes the grid show every external image, because MediaUris then applies no
     * bucket filter.
     */
    public static PictureFragment newInstance(int page, String bucketId, String bucketName) {
        Bundle args = new Bundle();
        args.putInt("PAGE", page);
        args.putString("BUCKET_ID", bucketId);
        args.putString("BUCKET_NAME", bucketName);

        PictureFragment fragment = new PictureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // ThumbnailActionListener. app must be set here because onCreate and the view listeners
        // read app.largeLayout.
        actionListener = (ThumbnailActionListener) activity;
        app = (ReduceApp)activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        page = args.getInt("PAGE", 0);
        bucketId = args.getString("BUCKET_ID", null);
        bucketName = args.getString("BUCKET_NAME", null);

        // A fresh fragment starts in normal mode, sorted newest first. A recreated one restores
        // what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            order = 0;
            mode = 0;
        } else  {
            order = savedInstanceState.getInt("ORDER", 0);
            mode = savedInstanceState.getInt("MODE", 0);
        }
        // Multi-select is offered only on small layouts, so a restored mode 1 is dropped on large
        // screens.
        if (app.largeLayout) {
            mode = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_thumbnail, container, false);

        gridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionListener != null) {
                    actionListener.onImageClicked(id);
                }
            }
        });

        // 長押しで複数選択開始
        gridView.setOnLongClickListener(new StaggeredGridView.OnLongClickListener() {
            // Long press reuses the multi button's click, whose tag 1 switches to multi-select
            // through toggleListener. Returning true consumes the press even on large layouts,
            // where nothing else happens.
            @Override
            public boolean onLongClick(View view) {
                // 小画面でのみ動作する
                if (!app.largeLayout) {
                    multiButton.performClick();
                }
                return true;
            }
        });

        // ヴューの参照を取得
        menuBarSingle = (LinearLayout) view.findViewById(R.id.loMenuBarSingle);
        multiButton = (ImageButton) view.findViewById(R.id.ibtMulti);

        // 通常モードのメニュー項目設定
        TextView txDirName = (TextView) view.findViewById(R.id.txDirName);
        ImageButton ibtUpDir = (ImageButton) view.findViewById(R.id.ibtUpDir);
        Spinner spnOrder = (Spinner) view.findViewById(R.id.spnOrder);
        txDirName.setText(bucketName);
        spnOrder.setSelection(order);

        spnOrder.setOnItemSelectedListener(orderListener);
        ibtUpDir.setOnClickListener(upDirListener);
        // The tag carries the target mode that toggleListener reads: 1 here enters multi-select,
        // and the clear button's tag 0 returns to normal mode.
        multiButton.setTag(1);
        multiButton.setOnClickListener(toggleListener);

        // 複数選択モードのメニュー項目設定
        menuBarMulti = (LinearLayout) view.findViewById(R.id.loMenuBarMulti);
        selectionSpinner = (Spinner) view.findViewById(R.id.spnSelection);
        resizeButton = (Button) view.findViewById(R.id.btnResize);
        shareButton = (ImageButton) view.findViewById(R.id.ibtShare);
        deleteButton = (ImageButton) view.findViewById(R.id.ibtDelete);
        ImageButton ibtClearMulti = (ImageButton) view.findViewById(R.id.ibtClearMulti);

        // 選択件数初期値
        resizeButton.setEnabled(false);
        shareButton.setEnabled(false);
        deleteButton.setEnabled(false);

        resizeButton.setOnClickListener(resizeListener);
        deleteButton.setOnClickListener(deleteListener);
        shareButton.setOnClickListener(shareListener);

        selectionSpinner.setOnItemSelectedListener(selectionListener);
        ibtClearMulti.setTag(0);
        ibtClearMulti.setOnClickListener(toggleListener);

        // 選択モードの初期値を設定
        setModeAndOrder(mode, order);

        // 小画面のみ
        if (app.largeLayout) {
            multiButton.setEnabled(false);
            multiButton.setVisibility(View.INVISIBLE);
        }

        // ページ0以外は削除・共有のみにする
        if (page == 0) {
            // Page 0 offers only resizing of the selection, and other pages offer sharing and
            // deleting instead.
            resizeButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            resizeButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Point size = ImageUtils.getRealDisplaySize(getActivity());

        // Copied into an ArrayList because onSelectionCountChanged inserts and removes entries,
        // which the fixed-size list from Arrays.asList would reject with
        // UnsupportedOperationException.
        List<String> items =  new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.selection_list)));
        // 選択件数変更用アダプタ
        spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectionSpinner.setAdapter(spinnerAdapter);

        // GridView用アダプタ
        gridAdapter = new ThumbnailAdapter(getActivity(), null, 0, size);
        gridAdapter.setListener(this);
        gridAdapter.setChoiceMode(mode);
        gridView.setAdapter(gridAdapter);

        // ローダーを初期化
        Bundle args = new Bundle();
        args.putString("BUCKET_ID", bucketId);
        args.putInt("ORDER", order);
        // initLoader reuses an existing loader 200 if there is one, so a recreated fragment keeps
        // its data. Bucket and order travel in the bundle because onCreateLoader reads them from
        // there.
        getLoaderManager().initLoader(200, args, loaderCallbacks);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("MODE", mode);
        outState.putInt("ORDER", order);
    }


    /*
     * メニューボタンのクリックイベントリスナ
     */
    private View.OnClickListener upDirListener = new View.OnClickListener() {

        // 上の階層に戻る
        public void onClick(View v) {
            actionListener.goUp();

        }
    };

    private View.OnClickListener toggleListener = new View.OnClickListener() {

        // メニュー表示切替
        public void onClick(View v) {
            // Tag 1 enters multi-select and tag 0 leaves it. Order -1 keeps the current sort.
            int mode = (Integer)v.getTag();
            reloadLoader(mode, -1);
        }
    };

    // 選択画像をリサイズ
    private View.OnClickListener resizeListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The selection is handed over before leaving multi-select. The grid is not reloaded
            // here: only the menu bar and the adapter's choice mode change.
            actionListener.resizeSelected(gridAdapter.checkedIds);
            setModeAndOrder(0, -1);
            gridAdapter.setChoiceMode(0);
        }
    };

    // 選択画像を削除
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        public void onClick(View view) {
            actionListener.deleteSelected(gridAdapter.checkedIds);
            setModeAndOrder(0, -1);
            gridAdapter.setChoiceMode(0);
        }
    };

    private View.OnClickListener  shareListener = new View.OnClickListener() {
        public void onClick(View view) {
            actionListener.shareSelected(gridAdapter.checkedIds);
            setModeAndOrder(0, -1);
            gridAdapter.setChoiceMode(0);
        }
    };

    /*
     * スピナーの選択イベントリスナ
     */

    private AdapterView.OnItemSelectedListener orderListener = new AdapterView.OnItemSelectedListener() {
        // The spinner position is used directly as the order code, so entries must follow the
        // codes MediaUris understands. A mode of -1 leaves the mode unchanged.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // スピナーに従って表示順変更
            reloadLoader(-1, position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    // 選択件数変更
    private AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.log(this.getClass().getSimpleName(), "onItemSelected:" + position);
            // Position 0 is the count label written by onSelectionCountChanged, 1 selects all and
            // 2 clears.
            switch (position) {
                case 1:
                    // すべて選択
                    if (gridAdapter.selectAll()) {
                        // The adapter holds the full selection, so only the views on screen need
                        // their check boxes updated.
                        setAllChecked(true);
                        // Jumping back to the label entry lets the same action be picked again,
                        // since a spinner reports a selection only when it changes.
                        selectionSpinner.setSelection(0);
                    }
                    break;
                case 2:
                    // 選択なし
                    if (gridAdapter.clearSelection()) {
                        setAllChecked(false);
                        selectionSpinner.setSelection(0);
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

	/*
	 * ローダーコールバック
	 */

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor data) {
            onCursorLoaded(loader, data);
        }

        @Override
        public android.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String bucketId = args.getString("BUCKET_ID", null);
            int order = args.getInt("ORDER", 0);
            // Called on initLoader and on each restartLoader, with the bundle built there.
            return MediaUris.create(getActivity(), bucketId, order);
        }

        public void onCursorLoaded(android.content.Loader<Cursor> loader, Cursor data) {
            gridAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(android.content.Loader<Cursor> loader) {
            gridAdapter.swapCursor(null);
            // With the cursor gone nothing can be selected, so the count label and bulk buttons
            // are reset as for zero.
            onSelectionCountChanged(0);
        }
    };

    // 表示中の画像の選択状態を選択・未選択に設定
    private void setAllChecked(boolean checked) {
        // Only attached child views are visited, and each must carry a ThumbnailAdapter.ViewHolder
        // as its tag.
        int count = gridView.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = gridView.getChildAt(i);
            ThumbnailAdapter.ViewHolder holder = (ThumbnailAdapter.ViewHolder)view.getTag();
            holder.checkBox.setChecked(checked);
        }
    }


    /*
     * メニューバー表示切替と表示順設定
     */

    private void setModeAndOrder(int mode, int order) {
        // A negative mode or order leaves that value unchanged, so callers can change one without
        // the other.
        if (mode >= 0) {
            menuBarSingle.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
            menuBarMulti.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            switch (mode) {
                case 1: // 複数選択モード -> 複数選択メニューに切替
                    menuBarSingle.setVisibility(View.GONE);
                    menuBarMulti.setVisibility(View.VISIBLE);
                    break;
                default: // 単一選択モード -> 通常メニューに切替
                    menuBarSingle.setVisibility(View.VISIBLE);
                    menuBarMulti.setVisibility(View.GONE);
                    // Any mode other than 1 is stored as 0. For example, a request for mode 5
                    // shows the normal bar and sets mode 0.
                    mode = 0;
                    break;
            }
            this.mode = mode;
        }
        if (order >= 0) {
            // Orders 1 to 3 are kept, and anything else, for example 7, becomes 0.
            switch (order) {
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    order = 0;
                    break;
            }
            this.order = order;
        }
    }


    // ローダーをリロード
    public void reloadLoader(int mode, int order) {
        setModeAndOrder(mode, order);
        Bundle args = new Bundle();
        args.putString("BUCKET_ID", bucketId);
        // Reads the fields after they are normalised, so a -1 argument reloads with the existing
        // order.
        args.putInt("ORDER", this.order);
        gridAdapter.setChoiceMode(this.mode);
        // restartLoader discards the old query so that a new order or choice mode takes effect on
        // fresh data.
        getLoaderManager().restartLoader(200, args, loaderCallbacks);
    }


    // 選択件数が変化したときに選択件数を表示し、ボタンの有効状態を変更する
    @Override
    public void onSelectionCountChanged(int count) {
        DebugLog.log(this.getClass().getSimpleName(), "onCheckedChanged:" + String.valueOf(count));
        // Inserting the new label at 0 and then removing the item now at 1, the old label,
        // replaces the first entry in place. For example, a label for 3 becomes one for 4, while
        // select all and clear stay at positions 1 and 2.
        spinnerAdapter.insert(getString(R.string.selection_count, count), 0);
        spinnerAdapter.remove(spinnerAdapter.getItem(1));

        // The bulk actions need at least one selected image.
        boolean enable = (count > 0);
        resizeButton.setEnabled(enable);
        shareButton.setEnabled(enable);
        deleteButton.setEnabled(enable);
    }


    // フラグメント生成引数
    private int page;
    /**
     * Comes from the fragment arguments, and null means no bucket filter.
     */
    private String bucketId;
    private String bucketName;

    // 表示順・選択モード
    private int order;
    /**
     * 0 is normal mode and 1 is multi-select. reloadLoader and the action listeners keep it in
     * step with the adapter's choice mode.
     */
    private int mode;

    // ヴュー
    private LinearLayout menuBarSingle;
    private LinearLayout menuBarMulti;
    private ImageButton multiButton;
    private Spinner selectionSpinner;
    private Button resizeButton;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private StaggeredGridView gridView;

    // アダプタ
    private ArrayAdapter<String> spinnerAdapter;
    private ThumbnailAdapter gridAdapter;

    private ReduceApp app;
    private ThumbnailActionListener actionListener;

}
