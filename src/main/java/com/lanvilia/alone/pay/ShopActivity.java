/*
 * Lets the player pick and buy a product from a plain list. open stores the caller's callback in a
 * static field and starts the activity, and onCreate reads that field. onCreate then builds the
 * list, registers a pay-result listener that toasts each outcome and forwards it, and asks for the
 * products. The products arrive through a callback and are shown on the UI thread. skus and the
 * adapter's rows are filled together in the same order, so a tapped row's position picks its
 * product.
 */
package com.lanvilia.alone.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvilia.alone.ChannelDiffManager;
import com.ralnetix.engine.core.ActionCallback;
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop: lists the products of ChannelDiffManager.loadSkuList; choosing one runs purchaseSku.
 * Every purchase outcome goes to the callback given to open as {"result": success, "msg": message}.
 */
public final class ShopActivity extends Activity {
    /**
     * The caller of the latest open; an Intent cannot carry it.
     */
    private static ActionCallback resultCallback;

    /**
     * Kept in the same order as the adapter's rows, so a click position indexes both.
     */
    private final List<CgSkuDetail> skus = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static void open(Activity activity, ActionCallback callback) {
        // Set before startActivity so the new activity's onCreate finds it.
        resultCallback = callback;
        activity.startActivity(new Intent(activity, ShopActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        // position is a row of the adapter, which showSkus fills in step with skus, so
        // skus.get(position) is the product on that row.
        listView.setOnItemClickListener((parent, view, position, id) ->
                ChannelDiffManager.INSTANCE.purchaseSku(this, skus.get(position)));
        setContentView(listView);

        // Copied here so this shop keeps reporting to its own caller even after a later open
        // replaces the static field.
        final ActionCallback callback = resultCallback;
        // The toast uses the application context, which outlives this activity.
        final Context appContext = getApplicationContext();
        ChannelDiffManager.INSTANCE.setPayResultCallback((success, msg) -> {
            ToastUtil.toast(appContext, msg);
            if (callback != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", success.booleanValue());
                    json.put("msg", msg);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callback.onResult(json);
            }
            return Unit.INSTANCE;
        });
        ChannelDiffManager.INSTANCE.loadSkuList(this, list -> {
            // skus and the adapter are changed only on the UI thread, whichever thread delivers
            // the list.
            runOnUiThread(() -> showSkus(list));
            return Unit.INSTANCE;
        });
    }

    private void showSkus(List<CgSkuDetail> list) {
        // Both lists are cleared before refilling, so a second delivery replaces the rows rather
        // than appending and keeps positions aligned.
        skus.clear();
        skus.addAll(list);
        adapter.clear();
        for (CgSkuDetail sku : list) {
            adapter.add(sku.getTitle() + "  " + sku.getPrice());
        }
    }
}
