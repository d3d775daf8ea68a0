/*
 * Lays out a list of toolbar buttons as pages. Each RecyclerView row is one group with a fixed
 * number of button slots, so the row count is the item count divided by the group size, rounded
 * up. Call setItems and setItemWidth before rows are created, because holders are built with the
 * stored width and bound from the stored list. createGroupViewHolder builds each group's
 * ConstraintLayout in code as a horizontal chain of inflated slot layouts, and onBindViewHolder
 * fills or clears every slot from the current list. A slot click is mapped back to its absolute
 * list index before it reaches the ItemClickListener.
 */
package com.pribelio.app.ui.editvideo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DensityUtil;
import unnamed.ItemClickListener;
import unnamed.ToolbarButton;

/**
 * Adapter showing the edit toolbar items in groups of a fixed size
 */
public class EditToolbarAdapter extends RecyclerView.Adapter<EditToolbarAdapter.ToolbarGroupViewHolder> {
  /**
   * Number of button slots in every group row; it is fixed for the adapter's lifetime because each
   * holder is built with exactly this many slots.
   */
  private final int itemsPerGroup;
  private List<ToolbarButton> items;
  private int groupCount;
  /**
   * When true, every group gets the selected background instead of the alternating ones.
   */
  private boolean highlighted;
  /**
   * Width in px of each group container; it is read only when a holder is created, so a change
   * reaches only holders created afterwards.
   */
  private int itemWidth;
  private ItemClickListener itemClickListener;

  public EditToolbarAdapter(ItemClickListener itemClickListener, int itemsPerGroup) {
    this.itemClickListener = itemClickListener;
    this.itemsPerGroup = itemsPerGroup;
  }

  @Override
  public ToolbarGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createGroupViewHolder(parent);
  }

  /**
   * Returns the number of item groups
   */
  @Override
  public int getItemCount() {
    return groupCount;
  }

  /**
   * Binds the items of the group at the given position
   */
  @Override
  public void onBindViewHolder(ToolbarGroupViewHolder holder, int position) {
    // The holder takes the adapter's current list, replacing the list it was created with.
    holder.items = items;
    holder.bindItems(position, highlighted);
  }

  
  //region Public methods

  /**
   * Sets the width of single toolbar item
   * @param width px
   */
  public void setItemWidth(int width) {
    this.itemWidth = width;
  }

  public void onPageScrolled(int position) {

  }

  public void setItems(List<ToolbarButton> items) {
    this.items = items;
    // Ceiling division: 10 items with 4 per group give 10/4 = 2 full groups, plus 1 for the
    // remaining 2 items, so 3 rows.
    groupCount = items.size()/itemsPerGroup + (items.size() % itemsPerGroup == 0 ? 0 : 1);
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  private ToolbarGroupViewHolder createGroupViewHolder(ViewGroup parent) {
    final ConstraintLayout container = new ConstraintLayout(parent.getContext());
    ViewGroup.MarginLayoutParams containerParams = new ViewGroup.MarginLayoutParams(itemWidth,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // Each group container gets a 3dp margin on both sides and 4dp top padding, so neighbouring
    // groups are spaced apart.
    containerParams.setMarginStart(DensityUtil.dpToPx(3.0F));
    containerParams.setMarginEnd(containerParams.getMarginStart());
    container.setLayoutParams(containerParams);
    container.setPadding(0, DensityUtil.dpToPx(4.0F), 0, 0);

    final List<View> itemLayouts = new ArrayList<>(itemsPerGroup);
    final List<ImageView> itemIcons = new ArrayList<>(itemsPerGroup);
    final List<TextView> itemLabels = new ArrayList<>(itemsPerGroup);
    final List<View> proLabels = new ArrayList<>(itemsPerGroup);

    // Create and setup layout for each toolbar item
    for (int i = 0; i < itemsPerGroup; i++) {
      // item_container is child of CL, so pass that layout as the root
      ConstraintLayout itemLayout = (ConstraintLayout) LayoutInflater.from(container.getContext()).
          inflate(R.layout.adapter_edit_video_item, container, false);

      // Each slot needs its own id because ConstraintSet connects views by id, and every inflated
      // slot would otherwise carry the same id from the layout.
      itemLayout.setId(View.generateViewId());
      // Height 0 lets the top and bottom constraints set below stretch the slot to the container's
      // height; the width comes from the icon width dimension.
      itemLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
          parent.getContext().getResources().getDimensionPixelSize(R.dimen.edit_video_toolbar_icon_width),
          0));

      container.addView(itemLayout);
      itemLayouts.add(itemLayout);
      itemIcons.add((ImageView) itemLayout.findViewById(R.id.edit_item_image_view));
      itemLabels.add((TextView) itemLayout.findViewById(R.id.edit_item_text_view));
      proLabels.add(itemLayout.findViewById(R.id.edit_item_pro_label_view));
    }

    // Setup chain of all layouts
    ConstraintSet constraintSet = new ConstraintSet();
    // Cloning must come after all slots are added, since it copies the constraints of the
    // container's current children.
    constraintSet.clone(container);
    for (int i = 0; i < itemsPerGroup; i++) {
      int itemId = itemLayouts.get(i).getId();
      constraintSet.connect(itemId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
      constraintSet.connect(itemId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

      // The first slot anchors to the parent start and the last to the parent end, and each middle
      // slot links to both neighbours, which forms one horizontal chain.
      if (i == 0) {
        constraintSet.connect(itemId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraintSet.connect(itemId, ConstraintSet.END, itemLayouts.get(i + 1).getId(), ConstraintSet.START);
      } else if (i == itemsPerGroup - 1) {
        constraintSet.connect(itemId, ConstraintSet.START, itemLayouts.get(i - 1).getId(), ConstraintSet.END);
        constraintSet.connect(itemId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
      } else {
        constraintSet.connect(itemId, ConstraintSet.START, itemLayouts.get(i - 1).getId(), ConstraintSet.END);
        constraintSet.connect(itemId, ConstraintSet.END, itemLayouts.get(i + 1).getId(), ConstraintSet.START);
      }
    }
    constraintSet.applyTo(container);

    // Holders take the adapter's current list on each bind, and the click handler below reads the
    // adapter's current items field.
    final ToolbarGroupViewHolder holder = new ToolbarGroupViewHolder(container, itemsPerGroup,
        items, itemLayouts, itemIcons, itemLabels, proLabels);

    for (int i = 0; i < itemsPerGroup; i++) {
      final int itemIndex = i;
      holder.itemLayouts.get(i).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The group row times the group size plus the slot index gives the list index: group 2,
          // slot 1, with 4 per group, gives 9. A holder with no adapter position yields a negative
          // index, and empty slots in the last group go past the list size, so the check below
          // drops both.
          int adapterPosition = holder.getAdapterPosition() * itemsPerGroup;
          int absoluteIndex = adapterPosition + itemIndex;
          if (absoluteIndex >= 0 && absoluteIndex < items.size()) {
            itemClickListener.onItemClick(holder.itemView, absoluteIndex);
          }
        }
      });
    }

    return holder;
  }

  public static class ToolbarGroupViewHolder extends RecyclerView.ViewHolder {
    private final int itemsPerGroup;
    private List<ToolbarButton> items;
    private List<View> itemLayouts;
    private List<ImageView> icons;
    private List<TextView> labels;
    private List<View> proLabels;

    public ToolbarGroupViewHolder(
        ViewGroup itemView,
        int itemsPerGroup,
        List<ToolbarButton> items,
        List<View> itemLayouts,
        List<ImageView> icons,
        List<TextView> labels,
        List<View> proLabels) {
      super(itemView);

      this.itemsPerGroup = itemsPerGroup;
      this.items = items;
      this.itemLayouts = itemLayouts;
      this.icons = icons;
      this.labels = labels;
      this.proLabels = proLabels;
    }

    /**
     * Backgrounds alternate by group parity unless highlighted, and disabled buttons are drawn at
     * 0.3 alpha. Slots past the list end in the last group are emptied, so a recycled holder does
     * not show stale buttons.
     */
    public void bindItems(int groupIndex, boolean highlighted) {
      if (highlighted) {
        itemView.setBackgroundResource(R.drawable.drawable_edit_item_selected_block_background);
      } else {
        itemView.setBackgroundResource(groupIndex % 2 == 0 ?
            R.drawable.drawable_edit_item_block_background :
            R.drawable.drawable_edit_item_block_background_type2);
      }

      for (int i = 0; i < itemsPerGroup; i++) {
        int itemIndex = groupIndex * itemsPerGroup + i;

        if (itemIndex < items.size()) {
          ToolbarButton item = items.get(itemIndex);
          ImageView icon = icons.get(i);
          icon.setImageResource(item.getIconRes());
          icon.setEnabled(item.isEnabled());
          icon.setAlpha(item.isEnabled() ? 1.0f : 0.3f);

          TextView label = labels.get(i);
          label.setText(item.getLabel());
          label.setAlpha(item.isEnabled() ? 1.0f : 0.3f);

          View proLabel = proLabels.get(i);
          // INVISIBLE rather than GONE keeps the badge's space in the slot layout for both pro and
          // non-pro buttons.
          proLabel.setVisibility(item.isPro() ? View.VISIBLE : View.INVISIBLE);
        } else { // Clear the item layout if required

          ImageView icon = icons.get(i);
          icon.setImageBitmap(null);

          TextView label = labels.get(i);
          label.setText(null);

          View proLabel = proLabels.get(i);
          proLabel.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  //endregion

}
