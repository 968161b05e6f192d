/*
 * Keeps its own copy of the servers and builds one row per entry. refreshItemList swaps that copy
 * and asks the ListView to redraw, and getView binds a row, new or recycled, to the server at its
 * position. A click reports only the position to NavItemClickListener, so the receiver has to look
 * the server up in this adapter's current list.
 */
package com.ralnoto.simplevpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoto.simplevpn.R;
import com.ralnoto.simplevpn.interfaces.NavItemClickListener;
import com.ralnoto.simplevpn.vo.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the drawer's server list: flag, name, IP and speed. A click on a row hands its position
 * to the listener.
 */
public class ServerListAdapter extends BaseAdapter {
    private final Context context;
    private final NavItemClickListener listener;
    private final List<Server> items = new ArrayList<>();

    public ServerListAdapter(Context context, NavItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void removeAllItem() {
        this.items.clear();
    }

    /**
     * Copies the given servers, so later changes to that list do not reach the rows until the
     * next refresh.
     */
    public void refreshItemList(List<Server> servers) {
        this.items.clear();
        // A null list leaves the rows empty.
        if (servers != null) {
            this.items.addAll(servers);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Server getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift whenever the list is refreshed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the ListView has no recycled one to give. A reused row gets
        // all four views and its click listener rewritten below, so nothing from its former server
        // shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.server_list_item, parent, false);
        }
        Server server = this.items.get(position);
        ((ImageView) convertView.findViewById(R.id.item_flag)).setImageResource(server.getVpn_image() == 0 ? R.drawable.noimage : server.getVpn_image());
        ((TextView) convertView.findViewById(R.id.item_name)).setText(server.getCountry_nm());
        ((TextView) convertView.findViewById(R.id.item_ip)).setText(server.getVpn_ip());
        ((TextView) convertView.findViewById(R.id.item_speed)).setText(server.getSpeed());
        // Each bind makes a new listener that captures this call's position. A recycled row that
        // kept its old listener would report the position it used to have.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.clickedItem(position);
            }
        });
        return convertView;
    }
}
