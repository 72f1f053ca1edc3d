/*
 * Lists a user's payment methods as rows, each with an icon, a label, an optional masked number
 * and a radio button, and lets one row be marked as selected. getView inflates or recycles a row,
 * picks the icon and label from the card type string and the type code, and binds two edit fields
 * whose text is written back into the CreditCard item. selectedIndex decides which row is checked
 * and whether its client fields are shown. setSelectedIndex moves the selection and redraws the
 * list, and getItem() with no argument returns the card at that index.
 */
package com.mivitra.taxi.client.feature.trip;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.model.user.CreditCard;

import java.util.Locale;

public class SelectionCardAdapter extends ArrayAdapter<CreditCard> {

    private Context context;
    /**
     * Position of the selected row. It starts at 0 and is never checked against the item count, so
     * getItem() needs a list holding at least selectedIndex + 1 items.
     */
    private int selectedIndex;

    public SelectionCardAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(context, 0);
        this.context = context;
        this.selectedIndex = 0;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // The context must be an Activity because its layout inflater is used; any other
            // Context fails this cast.
            Activity activity = (Activity) context;
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.card_selection_item, parent, false);
            holder.defaultRadio = (RadioButton) convertView.findViewById(R.id.cbDefault);
            holder.cardHolder = (TextView) convertView.findViewById(R.id.tvCardHolder);
            holder.cardNumber = (TextView) convertView.findViewById(R.id.tvCardNumber);
            holder.cardImage = (ImageView) convertView.findViewById(R.id.imCardImage);
            holder.clientIdEdit = (EditText) convertView.findViewById(R.id.edtClient);
            holder.chargeCodeEdit = (EditText) convertView.findViewById(R.id.edtCharge);
            holder.clientContainer = convertView.findViewById(R.id.containClient);
            convertView.setTag(holder);
        } else {
            // A recycled row already holds the ViewHolder that was put in its tag when the row was
            // first inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        CreditCard card = getItem(position);

        // Visa is the fallback, so a type string that matches none of the cases below still shows
        // the Visa icon.
        int cardResource = R.drawable.bt_visa;
        assert card != null;
        // getCardType must not return null. Lower-casing with Locale.US keeps the matching the
        // same whatever the device's default locale, so "VISA" and "Visa" both reach the visa
        // case.
        String cardTypeLC = card.getCardType().toLowerCase(Locale.US);
        switch (cardTypeLC) {

            case "visa":
                cardResource = R.drawable.bt_visa;
                break;

            case "mastercard":
                cardResource = R.drawable.bt_mastercard;
                break;

            case "american express":
                cardResource = R.drawable.bt_amex;
                break;

            case "discover":
                cardResource = R.drawable.bt_discover;
                break;

            case "jcb":
                cardResource = R.drawable.bt_jcb;
                break;

            case "cash":
                cardResource = R.drawable.ic_cash;
                break;

            case "directbilling":
                cardResource = R.drawable.ic_direct;
                break;

            case "fleetcard":
                cardResource = R.drawable.ic_fleet_card;
                break;

            case "prepaid":
                cardResource = R.drawable.ic_pre_paid;
                break;

        }

        // Typing in these fields writes straight into the CreditCard item for this row, so the
        // values travel with the item returned by getItem(). A recycled row drops the watchers of
        // the card it showed before and shows this card's values.
        holder.clientIdEdit.removeTextChangedListener(holder.clientIdWatcher);
        holder.chargeCodeEdit.removeTextChangedListener(holder.chargeCodeWatcher);
        // The fields are filled after the old watchers are removed and before the new ones are
        // added, which stops setText from writing these values into any card.
        holder.clientIdEdit.setText(card.getClientId());
        holder.chargeCodeEdit.setText(card.getChargeCode());
        holder.clientIdEdit.addTextChangedListener(holder.clientIdWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                card.setClientId(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        holder.chargeCodeEdit.addTextChangedListener(holder.chargeCodeWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                card.setChargeCode(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        Drawable img = ContextCompat.getDrawable(context, cardResource);
        // Non-card payment types get a fixed label chosen from their type string, while real cards
        // are labelled corporate or personal from the numeric type code instead.
        if (cardTypeLC.equals("cash")) {
            holder.cardHolder.setText(R.string.cash);
        } else if (cardTypeLC.equals("directbilling")) {
            holder.cardHolder.setText(R.string.direct_billing);
        } else if (cardTypeLC.equals("fleetcard")) {
            holder.cardHolder.setText(R.string.fleet_card);
        } else if (cardTypeLC.equals("prepaid")) {
            holder.cardHolder.setText(R.string.corp_pre_paid);
        } else {
            if (card.getType() == CreditCard.CORPORATE) {
                holder.cardHolder.setText(R.string.corporate_card);
            } else if (card.getType() == CreditCard.PERSONAL) {
                holder.cardHolder.setText(R.string.personal_card);
            }
        }
        holder.cardImage.setImageDrawable(img);
        if (!TextUtils.isEmpty(card.getCardMask())) {
            String cardNumber = card.getCardMask();
            // A corporate mask longer than four characters is shown as the holder name plus the
            // last four characters: a mask ending in 1234 with holder H gives "H *1234". Masks of
            // four or fewer characters, and non-corporate cards, are shown unchanged.
            if (card.getType() == CreditCard.CORPORATE && cardNumber.length() > 4) {
                cardNumber = String.format(Locale.US, "%s *%s", card.getCardHolder(), cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
            }
            holder.cardNumber.setVisibility(View.VISIBLE);
            holder.cardNumber.setText(cardNumber);
        } else {
            holder.cardNumber.setVisibility(View.GONE);
        }

        // Only the selected row can show the client and charge fields, and only for corporate,
        // direct billing or pre-paid types. Every other row hides those fields and clears its
        // radio button.
        if (selectedIndex == position) {
            switch (card.getType()) {
                case CreditCard.CORPORATE:
                case CreditCard.DIRECT_BILLING:
                case CreditCard.PRE_PAID:
                    holder.clientContainer.setVisibility(View.VISIBLE);
                    break;

                default:
                    holder.clientContainer.setVisibility(View.GONE);
                    break;
            }
            holder.defaultRadio.setChecked(true);
        } else {
            holder.clientContainer.setVisibility(View.GONE);
            holder.defaultRadio.setChecked(false);
        }

        return convertView;
    }

    /**
     * Returns the card at selectedIndex, including any client id or charge code typed into its
     * row.
     */
    public CreditCard getItem() {
        return super.getItem(selectedIndex);
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
        // notifyDataSetChanged redraws the visible rows, so the previously selected row loses its
        // check and the new one gains it.
        notifyDataSetChanged();
    }

    private final class ViewHolder {
        RadioButton defaultRadio;
        TextView cardHolder;
        TextView cardNumber;
        ImageView cardImage;
        EditText clientIdEdit;
        EditText chargeCodeEdit;
        View clientContainer;
        /**
         * The watchers are kept so that the next bind of this row can remove them before attaching
         * new ones.
         */
        TextWatcher clientIdWatcher;
        TextWatcher chargeCodeWatcher;
    }
}
