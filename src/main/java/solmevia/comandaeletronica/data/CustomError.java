/*
 * Carries an error code, message and extra payload; the code starts at -1.
 */
package solmevia.comandaeletronica.data;

public class CustomError {
	public int Codigo = -1;
	public String Mensagem = null;
	public Object Extra = null;
}
