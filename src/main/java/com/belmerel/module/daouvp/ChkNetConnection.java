/*
 * Keeps MainActivity.bNetwork_status in step with connectivity: once register is called, the
 * system reports networks matching the request and the callbacks set the flag true on availability
 * and false on loss. unregister stops those reports.
 */
package com.belmerel.module.daouvp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.support.annotation.NonNull;

public class ChkNetConnection extends ConnectivityManager.NetworkCallback {

    private ConnectivityManager connectivityManager;
    private NetworkRequest networkRequest;
    private Context context;

    public ChkNetConnection(Context context){
        this.context = context;
        // With several transport types, a network that has any one of them matches the request.
        networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build();
        connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void register(){
        connectivityManager.registerNetworkCallback(networkRequest, this);
    }

    public void unregister(){
        connectivityManager.unregisterNetworkCallback(this);
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        MainActivity.bNetwork_status=true;

    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        // Set false on the loss of whichever matching network is lost, whatever other networks
        // remain.
        MainActivity.bNetwork_status=false;

    }
}
