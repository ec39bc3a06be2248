/*
 * Holds an item's ids, description, quantity and unit value, and lazily fetches its MontagemObs
 * list from Global.DBLoadedData.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;

import java.util.ArrayList;

public class MontagemItem {
	public int idMontagemItem;
	public int idMontagem;
	public String moiDescricao;
	public boolean PossuiObs;
	public boolean PedeQuantidade;
	public double Quantidade;
	public double ValorUnitario;

	private ArrayList<MontagemObs> _Observacoes = null;

	/**
	 * Fetched once by idMontagemItem, which must be set first; setObservacoes(null) forces a fresh
	 * fetch on the next call.
	 */
	public final ArrayList<MontagemObs> getObservacoes() {
		if (_Observacoes == null) {
			_Observacoes = Global.DBLoadedData.GetMontagemObss(this.idMontagemItem);
		}
		return _Observacoes;
	}

	public final void setObservacoes(ArrayList<MontagemObs> value) {
		_Observacoes = value;
	}
}
