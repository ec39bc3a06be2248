/*
 * Plain data holder with an id and a description, filled by AmbienteDB.LoadAll.
 */
package solmevia.comandaeletronica.data;

public class Ambiente{
	public int IdAmbiente;
	public String Descricao;
	
	public Ambiente(){
		
	}
}
