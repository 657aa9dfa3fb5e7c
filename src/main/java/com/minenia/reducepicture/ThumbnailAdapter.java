/*
 * Backs a grid of MediaStore image thumbnails, showing a caption for each image and allowing
 * several to be selected. newView builds each item with a holder and passes clicks and long clicks
 * to the parent grid. bindView reads fixed cursor columns to build a caption with size, KB, GPS
 * and date, colors the caption by how the image compares with the screen, and starts the thumbnail
 * load. Selection lives in checkedIds, keyed by image ID. Checkbox changes, selectAll and
 * clearSelection update it, and each reports the new count to the listener.
 */
package com.minenia.reducepicture;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.t;
import com.etsy.android.grid.StaggeredGridView;
import com.minenia.utlib.android.ScreenDimensions;
import com.evrofen.lib.base.DateUtil;
import com.evrofen.lib.base.DebugLog;

import java.util.HashMap;

/**
 * Image 資訊取自 MediaStore.Images 的 Cursor <br>
 *
 */
public class ThumbnailAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {

  private final LayoutInflater inflater;

  /**
   * These hold the screen's smaller and larger dimensions whatever the rotation; for example, both
   * 1080x1920 and 1920x1080 give short 1080 and long 1920.
   */
  private int longSide, shortSide;
  /** 選擇模式 <br>
   * 0 -- CHOICE_MODE_NONE, 1 -- CHOICE_MODE_MULTIPLE */
  private int choiceMode;
  /** 選擇ID <br>  */
  HashMap<Long, Boolean> checkedIds;
  private SelectionListener listener;
  private StringBuilder infoBuilder;

  public interface SelectionListener {

    void onSelectionCountChanged(int selectionCount);
  }

  @SuppressLint("UseSparseArrays")
  public ThumbnailAdapter(Context context, Cursor c, int flags, Point screenPx) {
    super(context, c, flags);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    choiceMode = 0;
    checkedIds = new HashMap<Long, Boolean>();

    if (screenPx.x < screenPx.y) {
      // Portrait
      shortSide = screenPx.x;
      longSide = screenPx.y;
    } else {
      // Landscape
      shortSide = screenPx.y;
      longSide = screenPx.x;
    }

    infoBuilder = new StringBuilder();
  }

  @SuppressLint("InflateParams")
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {

    View view = inflater.inflate(R.layout.layout_thumbnail_item, null);

    ViewHolder holder = new ViewHolder();

    holder.thumbnail = (ImageView) view.findViewById(R.id.imgPictView);
    holder.info = (TextView) view.findViewById(R.id.txtInfoView);
    holder.checkBox = (CheckBox) view.findViewById(R.id.ckbSelector);
    // Every checkbox shares this one listener, and the image ID that bindView stores in the
    // checkbox's tag tells rows apart.
    holder.checkBox.setOnCheckedChangeListener(this);

    view.setTag(holder);

    view.setBackgroundResource(R.drawable.bg_thumbnail_color);

    view.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        // The ID comes from the tag bindView puts on the thumbnail. The position is passed as 0,
        // so item-click handlers must use the ID argument rather than the position.
        long imgId = (Long) holder.thumbnail.getTag();
        ((StaggeredGridView) parent).performItemClick(view, 0, imgId);
      }
    });

    view.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {

        ((StaggeredGridView) parent).performLongClick();

        return true;
      }
    });

    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    long imgId;
    long imgSize;
    long imgDate;
    //
    int imgWidth, imgHeight;
    //
    double latitude, longitude;

    ViewHolder holder = (ViewHolder) view.getTag();
    // data
    imgId = cursor.getLong(0);
    // Info
    infoBuilder.setLength(0);

    // Width and height (columns 10 and 11) are read only on Jelly Bean or later; older devices
    // show the dark background and no dimensions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

      imgWidth = cursor.getInt(10);
      imgHeight = cursor.getInt(11);

      // An image that fits the screen in its own orientation is green when its long side exceeds
      // PIXELS_854. It is blue when its long side exceeds PIXELS_320 and its short side exceeds
      // PIXELS_240, and purple otherwise. An image larger than the screen is orange, and one with
      // an unknown size is dark. For example, on a 1080x1920 screen a 1200x800 image fits and
      // turns green.
      if (imgWidth * imgHeight > 0) {

        infoBuilder.append(imgWidth).append(" x ").append(imgHeight).append(" px").append(" / ");
        // Portrait
        if (imgWidth < imgHeight) {

          if (imgWidth <= shortSide && imgHeight <= longSide) {

            if (imgHeight > ScreenDimensions.PIXELS_854) {

              holder.info.setBackgroundColor(ReduceConstants.colorGreen);
            } else if (imgHeight > ScreenDimensions.PIXELS_320 && imgWidth > ScreenDimensions.PIXELS_240) {

              holder.info.setBackgroundColor(ReduceConstants.colorBlue);
            } else {

              holder.info.setBackgroundColor(ReduceConstants.colorPurple);
            }
          } else {

            holder.info.setBackgroundColor(ReduceConstants.colorOrange);
          }
        } else { // Landscape

          if (imgHeight <= shortSide && imgWidth <= longSide) {

            if (imgWidth > ScreenDimensions.PIXELS_854) {

              holder.info.setBackgroundColor(ReduceConstants.colorGreen);
            } else if (imgWidth > ScreenDimensions.PIXELS_320 && imgHeight > ScreenDimensions.PIXELS_240) {

              holder.info.setBackgroundColor(ReduceConstants.colorBlue);
            } else {

              holder.info.setBackgroundColor(ReduceConstants.colorPurple);
            }
          } else {

            holder.info.setBackgroundColor(ReduceConstants.colorOrange);
          }
        }
      } else {

        holder.info.setBackgroundColor(ReduceConstants.colorDark);
      }
    } else {

      holder.info.setBackgroundColor(ReduceConstants.colorDark);
    }

    // Column 7 is divided by 1024 with integer division, so 1500 gives 1 kb. When the size is not
    // positive, both the size and its line break are left out, and the date follows on the same
    // line.
    imgSize = cursor.getLong(7);
    if (imgSize > 0l) {
      // 單位換kb
      imgSize = imgSize / 1024l;
      infoBuilder.append(imgSize).append(" kb\n");
    }

    latitude = cursor.getDouble(8);
    longitude = cursor.getDouble(9);

    // A position of exactly 0,0 is treated as having no location.
    if (latitude != 0 || longitude != 0) {

      infoBuilder.append("[GPS] ");
    }

    // Column 6 is multiplied by 1000, treating it as seconds and turning it into milliseconds for
    // formatting.
    imgDate = (cursor.getLong(6) * 1000l);
    infoBuilder.append(DateUtil.formatDateTime(imgDate));
    holder.info.setText(infoBuilder.toString());
    //
    if (choiceMode == 1) {

      holder.checkBox.setVisibility(View.VISIBLE);
      // The tag must be set before setChecked, because setChecked can fire onCheckedChanged, which
      // reads the tag. Binding restores the stored state, so the map's contents stay the same.
      holder.checkBox.setTag(imgId);

      Boolean isChecked = checkedIds.get(imgId);

      if (isChecked == null) {

        isChecked = false;
      }

      holder.checkBox.setChecked(isChecked);
    } else {

      holder.checkBox.setVisibility(View.GONE);
    }

    DebugLog.log(getClass().getSimpleName(), imgId);

    holder.thumbnail.setTag(imgId);
    t.a(context).a(ContentUris.withAppendedId(MediaUris.CONTENT_URI, imgId))
        .a(135, 240).b().d()
        .a(R.drawable.loading).a(holder.thumbnail);
  }

  @Override
  public Cursor swapCursor(Cursor cursor) {

    return super.swapCursor(cursor);
  }

  public void setListener(SelectionListener listener) {

    this.listener = listener;
  }

  /**
   * Any value other than 1 becomes 0. Every call clears the selection, which reports 0 to the
   * listener, and redraws the items.
   */
  public void setChoiceMode(int choiceMode) {

    switch (choiceMode) {

      case 1:
        this.choiceMode = 1;
        break;
      case 0:
      default:
        this.choiceMode = 0;
        break;
    }
    //
    clearSelection();
    notifyDataSetChanged();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    long imgId = (Long) buttonView.getTag();

    if (isChecked) {

      // Only checked IDs are kept, and unchecking removes the key, so the map's size is the
      // selection count.
      checkedIds.put(imgId, isChecked);
    } else {

      checkedIds.remove(imgId);
    }

    if (listener != null) {

      listener.onSelectionCountChanged(checkedIds.size());
    }
  }

  /**
   * Replaces the selection with the ID of every cursor row. Returns false and leaves the selection
   * unchanged when there is no cursor or it is empty.
   */
  public boolean selectAll() {

    Cursor cursor = getCursor();

    if (cursor == null || !cursor.moveToFirst()) {

      return false;
    }

    checkedIds.clear();

    do {

      long imageId = cursor.getLong(0);
      checkedIds.put(imageId, true);
    } while (cursor.moveToNext());

    if (listener != null) {

      listener.onSelectionCountChanged(checkedIds.size());
    }

    return true;
  }

  public boolean clearSelection() {

    checkedIds.clear();

    if (listener != null) {

      listener.onSelectionCountChanged(0);
    }

    return true;
  }

  @Override
  public long getItemId(int position) {

    Cursor cursor = getCursor();
    // Returns the image ID from column 0, or 0 when there is no cursor or the position cannot be
    // reached.
    return (cursor == null || !cursor.moveToPosition(position)) ? 0 : cursor.getLong(0);
  }

  class ViewHolder {

    ImageView thumbnail;
    TextView info;
    CheckBox checkBox;
  }
}
