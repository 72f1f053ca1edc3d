/*
 * Holds one stored payment method as a serializable model with a type code and a pending action
 * code. Its identity is a token rather than _id: when the card counts as cross-zone the cross
 * token is compared and hashed, otherwise the local token. Because equals and hashCode make the
 * same choice, equal cards always hash alike.
 */
package com.mivitra.taxi.client.core.model.user;

import android.text.TextUtils;

import java.io.Serializable;

public class CreditCard implements Serializable {

	private String _id;
    private String cardMask, cvv;
	private String expiredDate, chargeCode, postalCode,clientId, gateway, privateKeys, cardHolder;
	private String localToken, cardType, qrcodeImageUrl, localFleetId, crossToken ;
	private boolean isDefaultCard, isCrossZone;
	/**
	 * New cards default to PERSONAL until setType or the two-argument constructor sets one of the
	 * type codes below.
	 */
	private int type = PERSONAL;
    /**
     * Holds one of the ACTION_ codes below; if never set it stays 0, which is the value of
     * ACTION_ADD.
     */
    private int action;
	
	public static final int PERSONAL = 0;
    public static final int CORPORATE = 1;
    public static final int CASH = 2;
    public static final int DIRECT_BILLING = 3;
    public static final int FLEET_CARD = 4;
    public static final int PRE_PAID = 5;

    /**
     * Action codes run from 0 to 3, with ACTION_CANCEL set apart at -1.
     */
    public static final int ACTION_ADD = 0;
	public static final int ACTION_UPDATE = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_DEFAULT = 3;
	public static final int ACTION_CANCEL = -1;
	
	public CreditCard(){
		
	}

	/**
	 * Sets only the mask and type; both tokens stay null until their setters fill them.
	 */
	public CreditCard(String cardMask, int type){
		this.cardMask = cardMask;
		this.type = type;
	}
	
	public boolean isDefault()
	{
		return isDefaultCard;
	}
	
	public void setDefault(boolean isDefaultCard)
	{
		this.isDefaultCard = isDefaultCard;
	}

	/**
	 * A card counts as cross-zone either by the flag or by having a non-empty crossToken, so
	 * setting a cross token is enough even while the flag is false.
	 */
	public boolean isCrossZone()
	{
		return isCrossZone || !TextUtils.isEmpty(crossToken);
	}
	
	public void setCrossZone(boolean isCrossZone)
	{
		this.isCrossZone = isCrossZone;
	}
	
	public String getCardMask() {
		return cardMask;
	}

	public void setCardMask(String cardMask) {
		this.cardMask = cardMask;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public String getQrcodeImageUrl() {
		return qrcodeImageUrl;
	}

	public void setQrcodeImageUrl(String qrcodeImageUrl) {
		this.qrcodeImageUrl = qrcodeImageUrl;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getCrossToken() {
		return crossToken;
	}

	public void setCrossToken(String crossToken) {
		this.crossToken = crossToken;
	}

	public String getLocalFleetId() {
		return localFleetId;
	}

	public void setLocalFleetId(String localFleetId) {
		this.localFleetId = localFleetId;
	}

	public String getLocalToken() {
		return localToken;
	}

	public void setLocalToken(String localToken) {
		this.localToken = localToken;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getPrivateKeys() {
		return privateKeys;
	}

	public void setPrivateKeys(String privateKeys) {
		this.privateKeys = privateKeys;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getChargeCode() {
		return chargeCode;
	}

	public void setChargeCode(String chargeCode) {
		this.chargeCode = chargeCode;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object object) {
	    boolean same = false;
	    if (object != null && object instanceof CreditCard) {
	        // Which token is compared depends only on this card's cross-zone state: a cross-zone
	        // card compares its cross token with the other's cross token, and a local card
	        // compares local tokens.
	        if (isCrossZone())
	        	same = this.crossToken.equals(((CreditCard) object).getCrossToken());
	        else
	        	same = this.localToken.equals(((CreditCard) object).getLocalToken());
	    }
	    return same;
	}

	@Override
	public int hashCode() {
		// Picks the same token as equals so equal cards hash alike; a null token hashes to 0.
		String token = isCrossZone() ? crossToken : localToken;
		return token != null ? token.hashCode() : 0;
	}

}
