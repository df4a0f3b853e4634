/*
 * Shows a list of street candidates in a dialog and reports the chosen address and its coordinates
 * to the hosting activity, which must implement Listener. The candidates arrive through the
 * arguments Bundle and are given to a LocationsRecyclerViewAdapter, which calls onStreetSelected
 * with an item's id. If the chosen item already has both coordinates, they are passed on directly;
 * otherwise GeocodeRepository fetches them. Lookups are tracked in disposables, and onDetach
 * disposes them.
 */
package com.caldevan.android_keeptrack.locationFinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.caldevan.android_keeptrack.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AddressResultsDialogFragment extends AppCompatDialogFragment implements LocationsRecyclerViewAdapter.Listener{
    private static final String TAG = AddressResultsDialogFragment.class.getSimpleName();
    private static final String ARG_ITEMS = "items";

    public interface Listener{
        void addressLocationFound(String address, LatLng location);
    }
    Listener listener;
    CompositeDisposable disposables = new CompositeDisposable();
    List<StreetListItem> items;

    /**
     * Empty constructor so the framework can recreate the fragment; the data comes from the
     * arguments set by newInstance.
     */
    public AddressResultsDialogFragment() {

    }

    /**
     * The list is kept in the arguments Bundle, so a dialog made again after a rotation or a
     * restored process has it.
     */
    public static AddressResultsDialogFragment newInstance(List<StreetListItem> items){
        AddressResultsDialogFragment fragment = new AddressResultsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEMS, new ArrayList<>(items));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless newInstance was used, so creating the fragment any other
        // way fails here.
        items = (List<StreetListItem>) getArguments().getSerializable(ARG_ITEMS);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog; its content comes from the view returned by onCreateView.
        return new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_search_results, container, false);

        Dialog dialog = getDialog();
        dialog.setTitle(R.string.address_search_results_title);
        dialog.setCancelable(true);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new LocationsRecyclerViewAdapter(this, items));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // Fails at attach time, so listener is never null when onStreetSelected calls it.
        if (!(activity instanceof Listener)) throw new ClassCastException(activity + " must implement Listener interface");
        listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once disposed, a CompositeDisposable disposes anything added later, so a lookup started
        // after detach is cancelled at once.
        disposables.dispose();
    }

    @Override
    public void onStreetSelected(Long id) {
        StreetListItem item = null;
        for (StreetListItem it : items) {
            // The awid comparison is null-safe: a null id matches an item with a null awid, and
            // the first match wins. If nothing matches, item stays null and the code falls through
            // to a network lookup.
            if (it.awid == null ? id == null : it.awid.equals(id)){
                item = it;
                break;
            }
        }

        // Both coordinates must be present; an item with only lat set is still looked up.
        if (item != null && item.lat != null && item.lng != null){
            // already have loc for address
            Log.d(TAG, "already have loc for address");
            listener.addressLocationFound(item.text, new LatLng(item.lat, item.lng));
            dismiss();
        }
        else {
            Log.d(TAG, "must lookup loc for address");
            // Fetches the coordinates on an IO thread and delivers them on the main thread. The
            // subscription is added to disposables so onDetach can cancel it. If the response
            // lacks coordinates or the request fails, nothing is reported and the dialog stays
            // open.
            GeocodeRepository
                    .getInstance()
                    .getLocation(id)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(d -> disposables.add(d))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(latLng -> {
                        // The item is searched again here to find the address text to report.
                        StreetListItem matched = null;
                        for (StreetListItem it : items) {
                            if (it.awid == null ? id == null : it.awid.equals(id)) {
                                matched = it;
                                break;
                            }
                        }
                        // If no item matches the id, an empty address is reported along with the
                        // fetched coordinates.
                        listener.addressLocationFound(matched != null ? matched.text : "", latLng);
                        dismiss();
                    }, e -> Log.e(TAG, "could not look up the address location", e));
        }
    }
}
