/*
 * Shows one maintenance item in a dialog-style activity: its name, description, icon, service
 * price, merchandise price and stock rows. These come from intent extras plus the item that
 * UserData.Current.Maintenance_InfoData_GetItem returns for MaintenanceID. When
 * MerchandiseStockEdit is false, the stock rows are listed read-only and the enter button just
 * closes the dialog. When it is true, each row gets minus and plus buttons. Each tap changes the
 * Count of the matching rows in jsonarrMerchandiseStock, and MerchandiseNumEdit rebuilds the rows
 * and recomputes intQuantity and dMerchandiseAmt. Enter then returns the edited stock JSON and the
 * amount as an OK result, provided the total quantity is positive.
 */
package com.bralavik.biz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.UserData;

import java.text.DecimalFormat;

import koc.common.utils.CommonUtils;
import koc.common.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;


public class Dialog_MaintenanceInfo extends ActivityBase {
    /**
     * The maintenance item looked up by id; onCreate finishes the activity when it is not found.
     */
    private JSONObject jsonValue;
    private JSONArray jsonarrMerchandiseStock;
    private String strMerchandisePhoto;
    private String strMerchandiseName;
    private String strMerchandiseStockUnit;
    /**
     * -1 when the extra is missing, which keeps the merchandise price hidden; in edit mode it is
     * overwritten with the sum of Price × Count.
     */
    private double dMerchandiseAmt;
    private double dServiceAmt;
    /**
     * Sum of Quantity × Count over all stock rows. Only MerchandiseNumEdit computes it, and the
     * enter button checks it before returning a result.
     */
    private int intQuantity;
    /**
     * Read once from the extra; it chooses between the read-only listing and the editable counts.
     */
    private Boolean boolMerchandiseStockEdit;
    private View txtMerchandiseAmtTitle;
    private TextView txtMerchandiseAmtValue;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_maintenanceinfo);

        this.Init();
        findViewById(R.id.relMain).setOnClickListener(Back_OnClick);
        findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);

        // -1 when MaintenanceID is absent; the lookup below then decides whether the dialog can be
        // shown.
        int intMaintenanceID = getIntent().getIntExtra("MaintenanceID", -1);
        strMerchandiseName = getIntent().getStringExtra("MerchandiseName");
        strMerchandisePhoto = getIntent().getStringExtra("MerchandisePhoto");
        strMerchandiseStockUnit = getIntent().getStringExtra("MerchandiseStockUnit");
        // Amounts default to -1 so PageInit can tell a missing price (negative) from a zero price.
        dMerchandiseAmt = getIntent().getDoubleExtra("MerchandiseAmt", -1);
        dServiceAmt = getIntent().getDoubleExtra("ServiceAmt", -1);
        // The stock array is parsed only from a non-empty extra; otherwise it stays null and no
        // stock rows are shown.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("MerchandiseStock")))
            jsonarrMerchandiseStock = StringUtils.ToJSONArray(getIntent().getStringExtra("MerchandiseStock"));
        boolMerchandiseStockEdit = getIntent().getBooleanExtra("MerchandiseStockEdit", false);

        try {
            // A NullPointerException from the lookup shows a toast and closes the dialog before
            // any button listener is set.
            jsonValue = UserData.Current.Maintenance_InfoData_GetItem(intMaintenanceID);
        } catch (NullPointerException ex) {
            CommonUtils.showToask(thisContext, "文件未找到");
            finish();
            return;
        }

        // A null item also closes the dialog; only a found item wires the enter button and fills
        // the page.
        if (jsonValue == null) {
            CommonUtils.showToask(thisContext, "参数错误");
            finish();
        } else {
            findViewById(R.id.btnEnter).setOnClickListener(BtnEnter_OnClickListener);

            //page init
            PageInit();
        }
    }

    /**
     * Fills the views once from jsonValue and the extras; each optional part stays hidden unless
     * its data is present.
     */
    private void PageInit() {
        View vMerchandiseLine = findViewById(R.id.vMerchandiseLine);

        ((TextView) findViewById(R.id.txtExplain)).setText(jsonValue.optString("Description"));
        ((IconTextView) findViewById(R.id.txtTitle)).setText("{fa-wrench} " + jsonValue.optString("Maintenance_Name"));

        // A non-empty MerchandisePhoto extra replaces the item's Icon.
        APPUtils.ImageLoad(true, true, strMerchandisePhoto.equals("") ? jsonValue.optString("Icon") : strMerchandisePhoto, ((ImageView) findViewById(R.id.imgIcon)), -1, -1, false);

        if (!strMerchandiseName.equals("")) {
            TextView txtMerchandiseName = ((TextView) findViewById(R.id.txtMerchandiseName));
            txtMerchandiseName.setText(strMerchandiseName);
            txtMerchandiseName.setVisibility(View.VISIBLE);
            vMerchandiseLine.setVisibility(View.VISIBLE);
        }

        // The service price is shown only when ServiceAmt was passed as zero or more. Zero shows
        // the "free" text, and for example 35.5 is formatted as 35.50.
        if (dServiceAmt >= 0) {
            TextView txtServiceAmtValue = (TextView) findViewById(R.id.txtServiceAmtValue);
            findViewById(R.id.txtServiceAmtTitle).setVisibility(View.VISIBLE);
            txtServiceAmtValue.setVisibility(View.VISIBLE);
            txtServiceAmtValue.setText(dServiceAmt <= 0 ? "免费" : new DecimalFormat("###.00").format(dServiceAmt));
        }

        // Kept in fields because MerchandiseNumEdit shows and updates them again after every count
        // change.
        txtMerchandiseAmtValue = (TextView) findViewById(R.id.txtMerchandiseAmtValue);
        txtMerchandiseAmtTitle = findViewById(R.id.txtMerchandiseAmtTitle);

        if (dMerchandiseAmt >= 0) {
            txtMerchandiseAmtTitle.setVisibility(View.VISIBLE);
            txtMerchandiseAmtValue.setVisibility(View.VISIBLE);
            txtMerchandiseAmtValue.setText(new DecimalFormat("###.00").format(dMerchandiseAmt));
        }

        // Read-only mode lists each stock row as Quantity, unit and Count; for example Quantity 4,
        // Unit L and Count 2 gives "4L x 2". A row without Unit uses the MerchandiseStockUnit
        // extra.
        if (jsonarrMerchandiseStock != null) {
            if (!boolMerchandiseStockEdit) {
                LinearLayout linMerchandiseNum = (LinearLayout) findViewById(R.id.linMerchandiseNum);
                JSONObject ThisValue = null;
                View vItem = null;

                for (int i = 0; i < jsonarrMerchandiseStock.length(); i++) {
                    ThisValue = jsonarrMerchandiseStock.optJSONObject(i);

                    vItem = LayoutInflater.from(thisContext).inflate(R.layout.dialog_maintenanceinfo_temp_merchandisenum, null);
                    ((TextView) vItem.findViewById(R.id.ItemInfo)).setText(ThisValue.optInt("Quantity") + (ThisValue.has("Unit") ? ThisValue.optString("Unit") : strMerchandiseStockUnit) + " x " + ThisValue.optString("Count"));

                    linMerchandiseNum.addView(vItem);
                }

                linMerchandiseNum.setVisibility(View.VISIBLE);
            } else {
                MerchandiseNumEdit();
            }
        }
    }

    /**
     * Rebuilds the edit rows from jsonarrMerchandiseStock. It removes the old rows first, so
     * repeated calls do not stack them, and recomputes both totals from zero.
     */
    private void MerchandiseNumEdit() {
        LinearLayout linMerchandiseNumEdit = (LinearLayout) findViewById(R.id.linMerchandiseNumEdit);
        linMerchandiseNumEdit.removeAllViews();

        JSONObject ThisValue = null;
        View vItem = null;
        dMerchandiseAmt = 0;
        intQuantity = 0;

        for (int i = 0; i < jsonarrMerchandiseStock.length(); i++) {
            ThisValue = jsonarrMerchandiseStock.optJSONObject(i);

            vItem = LayoutInflater.from(thisContext).inflate(R.layout.dialog_maintenanceinfo_temp_merchandiseedit, null);
            linMerchandiseNumEdit.addView(vItem);

            ((TextView) vItem.findViewById(R.id.ItemQuantity)).setText("{fa-caret-right} " + ThisValue.optInt("Quantity") + strMerchandiseStockUnit + " / ￥" + new DecimalFormat("###.00").format(ThisValue.optDouble("Price")));
            ((TextView) vItem.findViewById(R.id.ItemCount)).setText(ThisValue.optString("Count"));

            View ItemMinus = vItem.findViewById(R.id.ItemMinus);
            View ItemPlus = vItem.findViewById(R.id.ItemPlus);

            // Both buttons carry the row's ID, so the click handler finds the row by ID rather
            // than by position.
            ItemMinus.setTag(ThisValue.optInt("ID"));
            ItemPlus.setTag(ThisValue.optInt("ID"));
            ItemMinus.setOnClickListener(MerchandiseItem_OnClickListener);
            ItemPlus.setOnClickListener(MerchandiseItem_OnClickListener);

            // For example, rows with Quantity 4, Price 120, Count 2 and Quantity 1, Price 35,
            // Count 1 give intQuantity 9 and dMerchandiseAmt 275, which is shown as 275.00.
            intQuantity += ThisValue.optInt("Quantity") * ThisValue.optInt("Count");
            dMerchandiseAmt += ThisValue.optDouble("Price") * ThisValue.optInt("Count");
        }

        linMerchandiseNumEdit.setVisibility(View.VISIBLE);

        txtMerchandiseAmtTitle.setVisibility(View.VISIBLE);
        txtMerchandiseAmtValue.setVisibility(View.VISIBLE);
        txtMerchandiseAmtValue.setText(new DecimalFormat("###.00").format(dMerchandiseAmt));
    }

    /**
     * Handles minus and plus on the edit rows: it changes Count in the shared stock array, then
     * redraws through MerchandiseNumEdit.
     */
    private View.OnClickListener MerchandiseItem_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int intMerchandiseID = StringUtils.ToInt(v.getTag());
            int intType = 0;

            // type
            switch (v.getId()) {
                case R.id.ItemMinus:
                    intType = -1;
                    break;
                case R.id.ItemPlus:
                    intType = 1;
                    break;
                default:
                    // Any other view id is ignored.
                    return;
            }

            // update the count of every matching item, leave unchanged at the limits
            JSONObject ThisValue = null;

            for (int i = 0; i < jsonarrMerchandiseStock.length(); i++) {
                ThisValue = jsonarrMerchandiseStock.optJSONObject(i);

                if (ThisValue.optInt("ID") == intMerchandiseID) {
                    int intCount = ThisValue.optInt("Count");
                    // Count stays within 0 to 10: minus at 0, or plus at 10 or more, ends the
                    // handler with nothing redrawn.
                    if (intCount == 0 && intType == -1 || intCount >= 10 && intType == 1)
                        return;

                    try {
                        // A failing put also ends the handler without a redraw.
                        ThisValue.put("Count", intCount + intType);
                    } catch (Exception e) {
                        return;
                    }
                }
            }

            MerchandiseNumEdit();
        }
    };

    private View.OnClickListener BtnEnter_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // In read-only mode enter just closes the dialog without setting a result.
            if (!boolMerchandiseStockEdit) {
                finish();
            } else if (intQuantity <= 0) {
                CommonUtils.showToask(thisContext, "商品数量不能为0");
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("MerchandiseStock", jsonarrMerchandiseStock.toString());
                resultIntent.putExtra("MerchandiseAmt", dMerchandiseAmt);
                // The caller receives the edited stock as a JSON string and the recomputed amount.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    };
}
