/*
 * Holds login details for three services in memory and converts them to and from a JSON object
 * whose values each pass through Encryption. The String constructor decrypts only the keys
 * present, while toEncryptedJson writes all nine keys. As a result, a round trip via
 * toEncryptedJson().toString() into the constructor restores the same fields. Saving is delegated:
 * a caller installs a Storage with setStorage, and update hands the whole object to it.
 */
package com.pribelio.app.entity;

import org.json.JSONObject;

import unnamed.Encryption;

public class SocialMediaInfo {
	
	public SocialMediaInfo() {}
	
	/**
	 * JSON keys shared by the constructor and toEncryptedJson; changing one name stops saved data
	 * from loading that field.
	 */
	private static final String KEY_VIMEO_LOGIN = "vimeo_login";
	private static final String KEY_VIMEO_TOKEN_TYPE = "vimeo_token_type";
	private static final String KEY_VIMEO_TOKEN = "vimeo_token";
	
	private static final String KEY_SNAPCHAT_LOGIN = "snapchat_login";
	private static final String KEY_SNAPCHAT_PASS = "snapchat_pass";
	private static final String KEY_SNAPCHAT_TOKEN = "snapchat_token";
	
	private static final String KEY_GOOGLE_LOGIN = "google_login";
	private static final String KEY_GOOGLE_PASS = "google_pass";
	private static final String KEY_GOOGLE_ATTESTATION = "google_attestation";
	
    /**
     * Set only through setStorage; update needs it to be non-null.
     */
    private Storage mStorage;
    
    private String mVimeoLogin;
    private String mVimeoTokenType;
	private String mVimeoToken;
    
    private String mSnapchatLogin;
    private String mSnapchatPass;
    private String mSnapchatToken;
    
    private String mGoogleLogin;
    private String mGooglePass;
    private String mGoogleAttestation;
    
    /**
     * Callback that decides where and how the object is saved; update passes this instance to it.
     */
    public interface Storage {
    	public void save(SocialMediaInfo info);
    }
    
    /**
     * The argument is plain JSON text whose values are encrypted. Each key is optional and leaves
     * its field null when absent. Text that is not JSON, or a value that fails to decrypt, throws
     * out of the constructor.
     */
    public SocialMediaInfo (final String encrypted) throws Exception {
    	JSONObject json = new JSONObject(encrypted);
    	
    	// VIMEO
    	if (json.has(KEY_VIMEO_LOGIN)) {
    		mVimeoLogin = Encryption.decrypt(json.getString(KEY_VIMEO_LOGIN));
    	}
    	if (json.has(KEY_VIMEO_TOKEN_TYPE)) {
        	mVimeoTokenType = Encryption.decrypt(json.getString(KEY_VIMEO_TOKEN_TYPE));
    	}
    	if (json.has(KEY_VIMEO_TOKEN)) {
        	mVimeoToken = Encryption.decrypt(json.getString(KEY_VIMEO_TOKEN));
    	}

    	// SNAPCHAT
    	if (json.has(KEY_SNAPCHAT_LOGIN)) {
        	mSnapchatLogin = Encryption.decrypt(json.getString(KEY_SNAPCHAT_LOGIN));
    	}
    	if (json.has(KEY_SNAPCHAT_PASS)) {
        	mSnapchatPass = Encryption.decrypt(json.getString(KEY_SNAPCHAT_PASS));
    	}
    	if (json.has(KEY_SNAPCHAT_TOKEN)) {
        	mSnapchatToken = Encryption.decrypt(json.getString(KEY_SNAPCHAT_TOKEN));
    	}
    	
    	// GOOGLE
    	if (json.has(KEY_GOOGLE_LOGIN)) {
        	mGoogleLogin = Encryption.decrypt(json.getString(KEY_GOOGLE_LOGIN));
    	}
    	if (json.has(KEY_GOOGLE_PASS)) {
        	mGooglePass = Encryption.decrypt(json.getString(KEY_GOOGLE_PASS));
    	}
    	if (json.has(KEY_GOOGLE_ATTESTATION)) {
        	mGoogleAttestation = Encryption.decrypt(json.getString(KEY_GOOGLE_ATTESTATION));
    	}
    }
   
    /**
     * Keys stay plain text and only the values pass through Encryption; every field is written,
     * including ones never set.
     */
    public JSONObject toEncryptedJson() throws Exception {
    	JSONObject json = new JSONObject();
    	
        json.put(KEY_VIMEO_LOGIN, Encryption.encrypt(mVimeoLogin));
        json.put(KEY_VIMEO_TOKEN_TYPE, Encryption.encrypt(mVimeoTokenType));
        json.put(KEY_VIMEO_TOKEN, Encryption.encrypt(mVimeoToken));

    	json.put(KEY_SNAPCHAT_LOGIN, Encryption.encrypt(mSnapchatLogin));
   		json.put(KEY_SNAPCHAT_PASS, Encryption.encrypt(mSnapchatPass));
   		json.put(KEY_SNAPCHAT_TOKEN, Encryption.encrypt(mSnapchatToken));
   		
   		json.put(KEY_GOOGLE_LOGIN, Encryption.encrypt(mGoogleLogin));
   		json.put(KEY_GOOGLE_PASS, Encryption.encrypt(mGooglePass));
   		json.put(KEY_GOOGLE_ATTESTATION, Encryption.encrypt(mGoogleAttestation));

   		return json;
    }

    public String getGoogleAttestation() {
		return mGoogleAttestation;
	}

	public String getGoogleLogin() {
		return mGoogleLogin;
	}

	public String getGooglePass() {
		return mGooglePass;
	}

	public String getSnapchatLogin() {
		return mSnapchatLogin;
	}
	
	public String getSnapchatPass() {
		return mSnapchatPass;
	}

    public String getSnapchatToken() {
		return mSnapchatToken;
	}

	public String getVimeoLogin() {
		return mVimeoLogin;
	}

	public String getVimeoToken() {
		return mVimeoToken;
	}
    
    public String getVimeoTokenType() {
		return mVimeoTokenType;
	}
    
    /**
     * Google and Snapchat data count as present by the login alone, and Vimeo by the token alone;
     * passwords and token types are not checked.
     */
    public boolean hasGoogleInfo() {
    	return mGoogleLogin != null;
    }
    
    public boolean hasSnapchatInfo() {
    	return mSnapchatLogin != null;
    }
    
    public boolean hasVimeoToken() {
    	return mVimeoToken != null;
    }
    
    /**
     * Keeps mVimeoLogin, so hasVimeoToken turns false while getVimeoLogin still returns the old
     * login; call update afterwards to persist the change.
     */
    public void resetVimeo() {
    	mVimeoToken = null;
    	mVimeoTokenType = null;
    }

	public void setGoogleAttestation(String googleAttestation) {
		this.mGoogleAttestation = googleAttestation;
	}

	public void setGoogleLogin(String googleLogin) {
		this.mGoogleLogin = googleLogin;
	}

	public void setGooglePass(String googlePass) {
		this.mGooglePass = googlePass;
	}

	public void setSnapchatLogin(String snapchatLogin) {
		this.mSnapchatLogin = snapchatLogin;
	}

	public void setSnapchatPass(String snapchatPass) {
		this.mSnapchatPass = snapchatPass;
	}
	
	public void setSnapchatToken(String snapchatToken) {
		this.mSnapchatToken = snapchatToken;
	}

	public void setStorage(Storage storage) {
		this.mStorage = storage;
	}

	public void setVimeoLogin(String vimeoLogin) {
		this.mVimeoLogin = vimeoLogin;
	}

	public void setVimeoToken(String vimeoToken) {
		this.mVimeoToken = vimeoToken;
	}
	
    public void setVimeoTokenType(String vimeoTokenType) {
		this.mVimeoTokenType = vimeoTokenType;
	}

	/**
	 * Setter changes live only in memory until this runs; throws NullPointerException if
	 * setStorage was never called.
	 */
	public void update() {
    	mStorage.save(this);
    }
}
