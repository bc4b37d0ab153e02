/*
 * Lists the choices for one setting (server address, preferred stream or history length) in
 * swipeable rows and marks the choice stored in preferences. setList must run before rows are
 * drawn: it stores the list and type and reads the current stored value into defaultCheck.
 * fillValues matches each row against defaultCheck to set the check mark, the edit pen and
 * swiping. Only unselected server-address rows can be swiped open. Tapping a row reports the
 * choice through SelectionSettingListener, after a confirmation dialog for server addresses. The
 * remove button deletes an address from the database and from the stored URL set, slides the row
 * out, and then tells ItemDeleteListener.
 */
package com.selsatia.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.selsatia.DbHandler;
import com.selsatia.R;
import com.selsatia.V5Application;
import com.selsatia.constant.Constant;
import com.selsatia.interfaces.EditSelectionListner;
import com.selsatia.interfaces.SelectionSettingListener;
import com.selsatia.selsaTiaPreferences;

import java.util.List;
import java.util.Set;

public class SelectionsettingAdapter extends BaseSwipeAdapter {
    private LayoutInflater mLayoutInflater;
    private Context context;
    private SelectionSettingListener selectionSettingListener;
    private List<String> mSelectionList;
    private ImageView selectedView;
    private int type;
    private EditSelectionListner mEditSelectionListner;
    private SwipeLayout swipeLayout;
    private ItemDeleteListener mItemDeleteListener;

    /**
     * Text of the currently chosen option; it starts empty and setList replaces it only for the
     * three handled types, so any other type keeps the previous value.
     */
    private String defaultCheck = "";


    public SelectionsettingAdapter(Context context, SelectionSettingListener listener, ItemDeleteListener itemDelete, EditSelectionListner editListner) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.selectionSettingListener = listener;
        this.mEditSelectionListner = editListner;
        this.mItemDeleteListener = itemDelete;
    }

    /**
     * The list is kept by reference, and the remove handler later deletes from this same list.
     */
    public void setList(List<String> selectionList, int type) {
        this.mSelectionList = selectionList;
        this.type = type;
        // 1: server address, 4: stream, 5: history length
        switch (type) {
            case Constant.SERVER_ADDRESS:
                defaultCheck = new selsaTiaPreferences(context).getserverAddress();
                break;
            case Constant.PREFERD_STREAM:
                defaultCheck = new selsaTiaPreferences(context).getstream();
                break;
            case Constant.HISTORY_LENGTH:
                defaultCheck = new selsaTiaPreferences(context).gethistoryLength();
                break;
        }

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return mSelectionList == null ? 0 : mSelectionList.size();
    }

    @Override
    public String getItem(int position) {
        // Reached only for positions below getCount, so the list is non-null whenever this runs.
        return mSelectionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A fresh row is inflated each time; fillValues looks up the SwipeLayout of the row it fills.
     */
    @Override
    public View generateView(int position, ViewGroup parent) {
        // A row is inflated without a parent and with swiping off, and fillValues turns swiping on
        // for each row. The swipeLayout field keeps only the most recently generated row's layout.
        View ll = LayoutInflater.from(context).inflate(R.layout.inflate_sportslist_match_row, null);

        swipeLayout = (SwipeLayout) ll.findViewById(getSwipeLayoutResourceId(position));

        swipeLayout.setSwipeEnabled(false);

        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {

            }
        });

        return ll;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        SelectionRowViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = new SelectionRowViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        final String selectionStr = mSelectionList.get(position);
        final SelectionRowViewHolder finalViewHolder1 = viewHolder;
        finalViewHolder1.mHistoryTitleTv.setText(selectionStr);
        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        // Closing first stops a reused row from staying swiped open when it shows a different
        // item.
        swipeLayout.close();

        Button remove = (Button) convertView.findViewById(R.id.player_btn_remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an address that is in the stored URL set is deleted, both from the database
                // and from the set, and the set is then written back to preferences.
                Set<String> list = new selsaTiaPreferences(context).gethttpUrlList();
                if (list != null) {
                    if (list.contains(selectionStr)) {
                        DbHandler db = new DbHandler(V5Application.getAppContext(), null, null, 1);
                        db.deleteRowServerURL(selectionStr);
                        list.remove(selectionStr);

                        Animation animation = AnimationUtils.loadAnimation(context,
                                android.R.anim.slide_out_right);
                        animation.setDuration(600);
                        convertView.startAnimation(animation);

                        // The list update waits for the animation length (600 ms), so the row
                        // finishes sliding out before its item is removed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The item is removed by the position captured when the row was
                                // bound. The adapter does not call notifyDataSetChanged here and
                                // leaves the redraw to the delete listener.
                                mSelectionList.remove(position);
                                swipeLayout.close();
                                if (mItemDeleteListener != null) {
                                    mItemDeleteListener.onItemDelete();
                                }
                            }
                        }, animation.getDuration());
                    }
                }

                new selsaTiaPreferences(context).sethttpUrlList(list);
            }
        });

        swipeLayout.setClickToClose(true);
        // While a row is being swiped or is open, the row view is disabled so its click handler
        // cannot select it. The row is enabled again when closing starts, when the finger lifts,
        // and when it is closed.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                convertView.setEnabled(false);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                Log.i("SwipeInfo", "onStartOpen");
                convertView.setEnabled(false);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                Log.i("SwipeInfo", "onStartClose");
                convertView.setEnabled(true);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                convertView.setEnabled(false);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                Log.i("SwipeInfo", "onHandRelease");
                convertView.setEnabled(true);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                Log.i("SwipeInfo", "onClose");
                convertView.setEnabled(true);
            }
        });

        // The match ignores case, so a stored value of "hd" selects the row "HD".
        final boolean defaultOption = selectionStr.equalsIgnoreCase(defaultCheck);
        // The current choice cannot be swiped or edited, and its selector is remembered in
        // selectedView.
        if (defaultOption) {
            finalViewHolder1.mSelectorIv.setSelected(true);
            selectedView = finalViewHolder1.mSelectorIv;
            swipeLayout.setSwipeEnabled(false);
            finalViewHolder1.mEditPen.setVisibility(View.GONE);
        } else {
            // Only server-address rows can be swiped for removal and show the edit pen; the other
            // types stay fixed.
            if (type == Constant.SERVER_ADDRESS) {
                swipeLayout.setSwipeEnabled(true);
                finalViewHolder1.mEditPen.setVisibility(View.VISIBLE);
            } else {
                swipeLayout.setSwipeEnabled(false);
            }
            finalViewHolder1.mSelectorIv.setSelected(false);
        }

        // The selector icon is visible only on the selected row, and that row's edit pen is hidden
        // again here.
        if (!finalViewHolder1.mSelectorIv.isSelected()) {
            finalViewHolder1.mSelectorIv.setVisibility(View.GONE);
        } else {
            finalViewHolder1.mSelectorIv.setVisibility(View.VISIBLE);
            finalViewHolder1.mEditPen.setVisibility(View.GONE);
        }


        // The pen hands the row's address to the edit listener, always tagged as SERVER_ADDRESS,
        // and only for rows that are not the current choice.
        finalViewHolder1.mEditPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finalViewHolder1.mSelectorIv.isSelected()) {
                    mEditSelectionListner.onSettingSelection(Constant.SERVER_ADDRESS, selectionStr);
                }
            }
        });

        finalViewHolder1.mSelectorIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finalViewHolder1.mSelectorIv.isSelected()) {
                    mEditSelectionListner.onSettingSelection(Constant.SERVER_ADDRESS, selectionStr);
                }
            }
        });

        // This checks the selected state of the row view itself, not of the selector icon. For
        // server addresses only a non-default row opens the dialog, and defaultCheck stays
        // unchanged until setList runs again. Other types report the choice at once, store it in
        // defaultCheck, and redraw so the check mark moves.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    if (type == Constant.SERVER_ADDRESS) {
                        if (!defaultOption) {
                            showConfirmationDialog(selectionStr);
                        }
                    } else {
                        selectionSettingListener.onSettingSelection(type, selectionStr);
                        defaultCheck = selectionStr;
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Continue dismisses the dialog and then reports the address with the adapter's current type.
     * Cancel only closes the dialog.
     */
    private void showConfirmationDialog(final String selectionStr) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Confirmation");

        alertDialogBuilder
                .setMessage(R.string.alert_new)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        selectionSettingListener.onSettingSelection(type, selectionStr);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Looks up the title, the selector icon and the edit pen of one row.
     */
    public class SelectionRowViewHolder {
        public ImageView mSelectorIv, mEditPen;
        public TextView mHistoryTitleTv;

        public SelectionRowViewHolder(View view) {
            mHistoryTitleTv = (TextView) view.findViewById(R.id.history_title_tv);
            mSelectorIv = (ImageView) view.findViewById(R.id.selector_iv);
            mEditPen = (ImageView) view.findViewById(R.id.edit_iv);
        }
    }

    /**
     * Called after a removed row's slide-out animation ends and the item has been removed from the
     * list.
     */
    public interface ItemDeleteListener {
        void onItemDelete();
    }
}
