package com.pribelio.app.entity;

import unnamed.ExposedField;
import unnamed.ResponseKey;

/**
 * Описание полей JSON ответов
 * при техническом сообщении об ошибке.
 *
 */
public class TechnicalErrorResponse {
	
	/**
	 * An int field stays 0 when no value is set.
	 */
	@ExposedField
	@ResponseKey("error_code")
	public int error_code;
	
	@ExposedField
	@ResponseKey("error_description")
	public String error_description;
	
	@ExposedField
	@ResponseKey("content")
	public Content content;
	
	/**
	 * Fields of the object sent under the "content" key.
	 */
	public static class Content {
		
		@ExposedField
		@ResponseKey("ticket_id")
		public String ticket_id;
		
		@ExposedField
		@ResponseKey("success")
		public boolean success;
	}
}
