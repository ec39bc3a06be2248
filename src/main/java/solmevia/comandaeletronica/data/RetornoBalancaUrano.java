/*
 * Pulls the weight, tare, unit price, total, date and expiry date out of the text a scale sends,
 * using one regular expression per value. The constructor keeps the raw text and then fills every
 * field at once, so the getters only return strings already captured; a value missing from the
 * text comes back as "".
 */
package solmevia.comandaeletronica.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetornoBalancaUrano implements IRetornoBalanca
{

    // Exemplo de String recebida pela balança
    // PESO L: 00.250	 TARA: 00.000
    // ID: 0112
    //  15/10/19 DATA:  15/10/19
    // _____R$/kg:       15,50
    //	TOTAL R$:            3,88

    private String regexpPeso = "PESO L: ([0-9\\,\\.\\s]{5,6})";
    /**
     * Each pattern's first group is the value returned; the weight and tare classes also accept
     * whitespace, so trailing blanks inside the length limit can be captured too.
     */
    private String regexpTara = "TARA: ([0-9\\,\\.\\s]{5,7})";
    private String regexpValorUnit = "R\\$/kg:\\s*([0-9\\,\\.]{4,9})";
    private String regexpValorTotal = "TOTAL R\\$:\\s*([0-9\\,\\.]{4,9})";
    private String regexpData = "DATA:  ([0-9\\/]{8})";
    private String regexpDataValidade = "VALID.: ([0-9\\/]{8})";

    private String _peso;
    private String _tara;
    private String _valorUnitario;
    private String _valorTotal;
    private String _data;
    private String _dataValidade;
    /**
     * Read by capturaDado, so it must be set before trataInfo runs.
     */
    private String dadoRecebido = "";

    public RetornoBalancaUrano(String dados)
    {
        dadoRecebido = dados;
        // Parses right away; nothing is parsed again later, so the getters never change after
        // construction.
        trataInfo(dados);
    }

    /**
     * The dados parameter is not read here; each pattern is applied to dadoRecebido.
     */
    private void trataInfo(String dados)
    {
      _peso          = capturaDado(regexpPeso);
      _tara          = capturaDado(regexpTara);
      _valorUnitario = capturaDado(regexpValorUnit);
      _valorTotal    = capturaDado(regexpValorTotal);
      _data          = capturaDado(regexpData);
      _dataValidade  = capturaDado(regexpDataValidade);
    }

    /**
     * Compiles the pattern, finds its first match in the received text and returns group 1, or ""
     * when nothing matches. For "TOTAL R$:            3,88" the total pattern skips the spaces and
     * yields "3,88"; for "PESO L: 00.250" the weight pattern yields "00.250".
     */
    private String capturaDado(String regexp)
    {
        Pattern pt = Pattern.compile(regexp);
        Matcher matcher = pt.matcher(dadoRecebido);

        String ret = "";

        if (matcher.find())
            ret = matcher.group(1);

        return ret;
    }

    @Override
    public String getPeso()
    {
        return _peso;
    }

    public String getData()
    {
        return _data;
    }

    public String getDataValidade()
    {
        return _dataValidade;
    }

    public String getTara()
    {
        return _tara;
    }

    public String getValorUnitario()
    {
        return _valorUnitario;
    }

    public String getValorTotal()
    {
        return _valorTotal;
    }
}
