/*
 * Browses the file system from a start folder so the user can pick one file. AbrePasta rebuilds
 * two lists in the same order: arquivos, with the File behind each row, and the adapter's row
 * maps. A tapped position therefore maps straight to its File. Tapping a folder lists it, and
 * tapping a file stores it in arquivoSelecionado and enables Select. Each folder change clears the
 * choice.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * File chooser: browses the folders from the "START_PATH" extra; a tap on a folder opens it ("../"
 * goes up), a tap on a file chooses it, and "Selecionar" returns its full path in the
 * "RESULT_PATH" extra with RESULT_OK. "Cancelar" or Back leaves with RESULT_CANCELED.
 */
public class FileDialog extends BaseActivity {
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	/**
	 * Caption of the row that leads up a level. The File stored for that row is the parent folder
	 * itself, so tapping it goes through the ordinary folder branch.
	 */
	private static final String PASTA_ACIMA = "../";

	private TextView path;
	private ListView list;
	private Button fdButtonSelect;
	private File pastaAtual;
	/**
	 * Stays null until a file is tapped, and is reset by each successful AbrePasta, so Select
	 * never returns a file from another folder.
	 */
	private File arquivoSelecionado = null;
	/**
	 * Index i holds the File shown at row i of the adapter. This only holds because AbrePasta adds
	 * to both lists in the same order.
	 */
	private ArrayList<File> arquivos = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		// Set up front so that Cancel, which only calls finish, and Back both leave with
		// RESULT_CANCELED unless Select replaces the result.
		setResult(RESULT_CANCELED);

		path = (TextView) findViewById(R.id.path);
		list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = arquivos.get(position);
				if (f.isDirectory()) {
					AbrePasta(f);
				} else {
					arquivoSelecionado = f;
					// The header now shows the chosen file's path instead of the folder's.
					path.setText(f.getPath());
					fdButtonSelect.setEnabled(true);
				}
			}
		});

		fdButtonSelect = (Button) findViewById(R.id.fdButtonSelect);
		fdButtonSelect.setEnabled(false);
		fdButtonSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				if (arquivoSelecionado == null) return;
				Intent ret = new Intent();
				ret.putExtra(RESULT_PATH, arquivoSelecionado.getPath());
				setResult(RESULT_OK, ret);
				finish();
			}
		});

		Button fdButtonCancel = (Button) findViewById(R.id.fdButtonCancel);
		fdButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				finish();
			}
		});

		String inicio = getIntent().getStringExtra(START_PATH);
		// Without the extra the browser starts at "/". If the start folder cannot be read,
		// AbrePasta shows its message before setting any adapter, and the list stays empty.
		AbrePasta(new File(inicio != null ? inicio : "/"));
	}

	// Lists the folder: "../" first (except at the root), then its folders, then its files, each
	// group by name. A folder that cannot be read is reported and the current one stays.
	private void AbrePasta(File pasta) {
		// listFiles gives null when the path is not a folder or cannot be read. Returning before
		// any state changes keeps the previous listing and choice on screen.
		File[] conteudo = pasta.listFiles();
		if (conteudo == null) {
			Dialogs.MostraMensagem(this, getString(R.string.cant_read_folder) + " " + pasta.getPath());
			return;
		}
		// Files sort by path, and since they share the same parent this orders them by name. The
		// order is case-sensitive on Android, so "Zeta" comes before "alpha".
		Arrays.sort(conteudo);

		pastaAtual = pasta;
		arquivoSelecionado = null;
		fdButtonSelect.setEnabled(false);
		path.setText(pasta.getPath());

		arquivos.clear();
		ArrayList<HashMap<String, Object>> itens = new ArrayList<HashMap<String, Object>>();
		// Only the root has no parent, so it is the only folder listed without a "../" row.
		if (pasta.getParentFile() != null) {
			arquivos.add(pasta.getParentFile());
			itens.add(Item(PASTA_ACIMA, R.drawable.folder));
		}
		for (File f : conteudo) {
			if (f.isDirectory()) {
				arquivos.add(f);
				itens.add(Item(f.getName(), R.drawable.folder));
			}
		}
		// This second pass adds the files after all the folders, keeping the folders-then-files
		// order that arquivos mirrors.
		for (File f : conteudo) {
			if (!f.isDirectory()) {
				arquivos.add(f);
				itens.add(Item(f.getName(), R.drawable.file));
			}
		}

		// Each row's ITEM_KEY text fills fdrowtext and its ITEM_IMAGE drawable id fills
		// fdrowimage.
		list.setAdapter(new SimpleAdapter(this, itens, R.layout.file_dialog_row,
				new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}

	private HashMap<String, Object> Item(String nome, int imagem) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, nome);
		item.put(ITEM_IMAGE, imagem);
		return item;
	}
}
