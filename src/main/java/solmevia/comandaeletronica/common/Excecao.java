/*
 * Unchecked exception carrying a MessageBoxIcon, which is Hand unless the three-argument
 * constructor sets another.
 */
package solmevia.comandaeletronica.common;

public class Excecao extends RuntimeException {
	private static final long serialVersionUID = -3687910359189277691L;
	public MessageBoxIcon Icon = MessageBoxIcon.Hand;

    public Excecao(Exception e) {
        super(e);
    }
    public Excecao(String Msg) {
        super(Msg);
    }
    public Excecao(String Msg, MessageBoxIcon icon) {
        super(Msg);
        Icon = icon;
    }
}
