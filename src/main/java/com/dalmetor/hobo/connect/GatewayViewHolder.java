/*
 * RecyclerView row holder for a gateway entry that finds the row's text views and icon views once,
 * in the constructor. Code that fills the row then reaches them through the protected fields
 * without repeated findViewById calls. bind takes a position but does not touch any view.
 */
package com.dalmetor.hobo.connect;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetor.hobo.R;

public class GatewayViewHolder extends RecyclerView.ViewHolder{
    protected TextView label;
    protected TextView serial;
    protected TextView model;
    protected ImageView lockStatus;
    protected ImageView favoriteStatus;
    protected ImageView signalStrength;
    protected ImageView networkStatus;
    protected TextView status;

    public GatewayViewHolder(View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.device_label);
        serial = (TextView) itemView.findViewById(R.id.device_serial);
        model = (TextView) itemView.findViewById(R.id.device_model);
        lockStatus = (ImageView) itemView.findViewById(R.id.device_lock_status);
        favoriteStatus = (ImageView) itemView.findViewById(R.id.device_favorite_status);
        signalStrength = (ImageView) itemView.findViewById(R.id.device_signal_strength);
        networkStatus = (ImageView) itemView.findViewById(R.id.device_network_status);
        status = (TextView) itemView.findViewById(R.id.device_status);
    }

    public void bind(int index){

    }

}
