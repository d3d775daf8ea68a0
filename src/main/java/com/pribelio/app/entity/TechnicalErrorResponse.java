/*
 * Gson model for the JSON body of a technical error reply, holding a numeric code, a description
 * and a nested content object with an id string and a success flag.
 */
package com.pribelio.app.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Описание полей JSON ответов
 * при техническом сообщении об ошибке.
 *
 */
public class TechnicalErrorResponse {
	
	@Expose
	@SerializedName("error_code")
	public int error_code;
	
	@Expose
	@SerializedName("error_description")
	public String error_description;
	
	@Expose
	@SerializedName("content")
	public Content content;
	
	/**
	 * Maps the nested "content" object of the error reply.
	 */
	public static class Content {
		
		@Expose
		@SerializedName("ticket_id")
		public String ticket_id;
		
		@Expose
		@SerializedName("success")
		public boolean success;
	}
}
