package solmevia.comandaeletronica.data;

public enum MesaStatus
{
    /**
     * The int values are explicit codes read through getValue and do not follow declaration order.
     * Code 2 is unused.
     */
    Fechado(0),
    Aberto(1),
    Inativa(3),
    MesaConfiguradaParaTelentrega(344),
    Inexistente(345);

    // Construtor do enum
    MesaStatus(int value)
    {	this.intValue = value; }
    private int intValue;

    // Retorna o inteiro correspondente ao valor
    public int getValue()
    {	return intValue; }
}
