/*
 * Result of a customer credit check, returned by ClienteDB.ValidaLimiteCliente.
 */
package solmevia.comandaeletronica.data;

public class ClienteCredito {
	public int IdCliente;
	public double Limite,TotalComanda,ValorInformado;
	public int Situacao;
}
