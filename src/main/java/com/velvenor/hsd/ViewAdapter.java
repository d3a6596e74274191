/*
 * Shows a list of VideoDataList entries in a RecyclerView, one inflated item_view row per entry,
 * with its name and download percent. Tapping a row packs that entry's fields into a string array
 * and opens DownloadStatus with it. The adapter keeps the caller's list reference rather than a
 * copy, so the caller must notify the adapter after changing that list.
 */
package com.velvenor.hsd;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView video_name_text_view;
        TextView video_percent_text_view;
        View view;
        public ViewHolder(View itemView) {
            super(itemView);
            view=itemView;
            video_name_text_view=(TextView)itemView.findViewById(R.id.m_text);
            video_percent_text_view=(TextView)itemView.findViewById(R.id.percent_view);
        }
    }

    Context mContext;
    List<VideoDataList> list;

    public ViewAdapter(Context context,List<VideoDataList> list)
    {
        this.mContext=context;
        this.list=list;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the row's layout params without
        // adding the row, since RecyclerView attaches it itself.
        View itemView=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view,
                parent,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.video_name_text_view.setText(list.get(position).getName());
        // The int cast truncates before widening back to double, so 37 of 80 gives 46.25, then 46,
        // and is shown as "46.0%". When vtp is 0, the result is 0.0/0.0 = NaN, which casts to 0,
        // or infinity, which clamps to Integer.MAX_VALUE.
        double percent=(int)((list.get(position).getVdp()/list.get(position).getVtp())*100);
        holder.video_percent_text_view.setText(String.valueOf(percent)+"%");

        // The click reads the row's position at click time, as a change notified for one item
        // leaves the other rows bound with their old positions.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RecyclerView.NO_POSITION (-1) for a row that is no longer in the
                // adapter.
                int position = holder.getAdapterPosition();
                // The array carries the fields by index only, in the order name, vq, vId, vdp as
                // text (e.g. "12.5") and vUrl. vtp is not included.
                String[] all_data={list.get(position).getName(),list.get(position).getVq(),
                        list.get(position).getvId(),String.valueOf(list.get(position).getVdp()),
                        list.get(position).getvUrl()
                };

                Intent it=new Intent(mContext,DownloadStatus.class);
                it.putExtra("data",all_data);

                for(String s:all_data)
                    Log.d("manob" ,"F_View_H "+s);

                // Starts DownloadStatus from mContext with no extra intent flags, so the context
                // passed in is expected to be an activity.
                mContext.startActivity(it);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
