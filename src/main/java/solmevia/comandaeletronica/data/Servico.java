/*
 * Service record with public fields filled by ServicoDB, plus a shortcut that loads every service.
 */
package solmevia.comandaeletronica.data;

import java.util.ArrayList;

public class Servico {
    public Integer IdServico;
    public String Descricao;
	public String DescricaoGrupo;
	public Boolean Marcado;
	public boolean GravadoNoDB;
	public Integer Tipo;
	public Double Percentual;
	public Double ValorUnit;
	public Double ValorConsumo;
	
	public Servico() {
		
	}
	
	/**
	 * Delegates to ServicoDB's no-argument form, which applies no environment filter.
	 */
	public ArrayList<Servico> ListTodosServicos() {
		ServicoDB s = new ServicoDB();
		return s.ListTodosServicos();
	}

}
