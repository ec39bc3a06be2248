/*
 * Customer record that can be passed between Android components as a Parcelable. Its search and
 * credit-limit methods delegate to a fresh ClienteDB.
 */
package solmevia.comandaeletronica.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Cliente implements Parcelable {
	public int IdCliente;
	public String Nome,Documento,Fone,Obs;
	public int Aniversariante;

	public Cliente(){
	}

	/**
	 * Makes no use of this instance's fields; the results come entirely from ClienteDB.Pesquisa.
	 */
	public ArrayList<Cliente> PesquisaCliente(String Nome,String Doc,String Fone,String RgIe) {
		ClienteDB cli = new ClienteDB();
		return (cli.Pesquisa(Nome,Doc,Fone,RgIe));
	}
	
	/**
	 * Delegates the limit check for the given comanda to ClienteDB and returns its ClienteCredito
	 * result.
	 */
	public ClienteCredito ValidaLimiteCliente(Comanda com) {
		ClienteDB cli = new ClienteDB();
		return (cli.ValidaLimiteCliente(com));
	}

	public Cliente(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		// 0 means no special contents such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel,int flags) {
		// The write order must match readFromParcel exactly: an int, four strings, then an int.
		parcel.writeInt(IdCliente);
		parcel.writeString(Nome);
		parcel.writeString(Documento);
		parcel.writeString(Fone);
		parcel.writeString(Obs);
		parcel.writeInt(Aniversariante);
	}
	
	/**
	 * Android uses CREATOR to rebuild Cliente objects from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR=new Parcelable.Creator() {
		@Override
		public Cliente createFromParcel(Parcel in) {
			return new Cliente(in);
		}

		@Override
		public Cliente[] newArray(int size){
			return new Cliente[size];
		}
	};

	private void readFromParcel(Parcel in) {
		IdCliente=in.readInt();
		Nome=in.readString();
		Documento=in.readString();
		Fone=in.readString();
		Obs=in.readString();
		Aniversariante=in.readInt();	
	}
}
