/*
 * Carries a request result: code, success flag, message, error and data. HasMessage and HasError
 * report whether those fields are non-null.
 */
package solmevia.comandaeletronica.data;

public class CustomMessageHandler {
	public int RequestCode;
	
	public Boolean Success = false;
	
	public String Message = null;
	
	public CustomError Error = null;
	
	public Object Data = null;
	
	public boolean HasMessage(){
		return this.Message != null;
	}
	
	public boolean HasError(){
		return this.Error != null;
	}
}
