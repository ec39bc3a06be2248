/*
 * Persists data in the app's private storage in two ways. Grava and Busca write and read a whole
 * object through Java serialization into a private file named by the caller. Grava2 and Busca2
 * store the fields of a ConfigData under the same twelve SharedPreferences keys in
 * Global.ConfigurationFileName. All four use Global.AppContext, which must be set before any call.
 */
package solmevia.comandaeletronica.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class Serializer {


    @Deprecated
    public final void Grava(Object obj, String FileName) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = Global.AppContext.openFileOutput(FileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            // Closing the object stream also closes fos, so the close in finally acts only when
            // the writes throw first.
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fos != null) fos.close();
        }
    }

    @Deprecated
    public final Object Busca(String FileName) {
        FileInputStream fis = null;
        Object obj = null;
        try {
            fis = Global.AppContext.openFileInput(FileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            obj = ois.readObject();
            ois.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }
        return obj;
    }

    public void Grava2(ConfigData cd) {
        // Save preferences
        SharedPreferences settings = Global.AppContext.getSharedPreferences(Global.ConfigurationFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("StringConexaoSqlServerDatabase", cd.StringConexaoSqlServerDatabase);
        editor.putString("StringConexaoSqlServerPassword", cd.StringConexaoSqlServerPassword);
        editor.putString("StringConexaoSqlServerServer", cd.StringConexaoSqlServerServer);
        editor.putString("StringConexaoSqlServerUsername", cd.StringConexaoSqlServerUsername);
        editor.putString("UltimoUsuario", cd.UltimoUsuario);
        editor.putInt("IdPDA", cd.IdPDA);
        editor.putInt("IdAmbienteMarcado", cd.IdAmbienteMarcado);
        editor.putString("DescrAmbienteMarcado", cd.DescrAmbienteMarcado);
        editor.putString("InstanceName", cd.InstanceName);
        editor.putString("PortNumber", cd.PortNumber);
        editor.putString("ServidorLicencas", cd.ServidorLicencas);
        editor.putString("SerialDispositivo", cd.SerialDispositivo);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    public ConfigData Busca2() {

        SharedPreferences settings = Global.AppContext.getSharedPreferences(Global.ConfigurationFileName, Context.MODE_PRIVATE);

        // A fresh ConfigData provides the defaults, so a key that was never saved leaves that
        // field at its initial value.
        ConfigData cd = new ConfigData();

        // Key names must match the ones written in Grava2 exactly, or the stored value is ignored
        // and the default is kept.
        cd.StringConexaoSqlServerDatabase = settings.getString("StringConexaoSqlServerDatabase", cd.StringConexaoSqlServerDatabase);
        cd.InstanceName = settings.getString("InstanceName", cd.InstanceName);
        cd.PortNumber = settings.getString("PortNumber", cd.PortNumber);
        cd.StringConexaoSqlServerPassword = settings.getString("StringConexaoSqlServerPassword", cd.StringConexaoSqlServerPassword);
        cd.StringConexaoSqlServerServer = settings.getString("StringConexaoSqlServerServer", cd.StringConexaoSqlServerServer);
        cd.StringConexaoSqlServerUsername = settings.getString("StringConexaoSqlServerUsername", cd.StringConexaoSqlServerUsername);
        cd.UltimoUsuario = settings.getString("UltimoUsuario", cd.UltimoUsuario);
        cd.IdPDA = settings.getInt("IdPDA", cd.IdPDA);
        cd.IdAmbienteMarcado = settings.getInt("IdAmbienteMarcado", cd.IdAmbienteMarcado);
        cd.DescrAmbienteMarcado = settings.getString("DescrAmbienteMarcado", cd.DescrAmbienteMarcado);
        cd.ServidorLicencas = settings.getString("ServidorLicencas", cd.ServidorLicencas);
        cd.SerialDispositivo = settings.getString("SerialDispositivo", cd.SerialDispositivo);
        return cd;
    }

}
