package solmevia.comandaeletronica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import solmevia.comandaeletronica.activities.ListaBluetoothDevices;
import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.VendaComposta;
import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.uibl.NotifyActions;

/** The Bluetooth scale — Principal connects to it and weighed products take its reading; the scale test screen. */
public class BalancaTest extends AppTest {

	/**
	 * Must equal the address in the Balanca row and the one pareia() pairs; the app looks the
	 * scale up among paired devices by this address.
	 */
	private static final String ENDERECO = "00:11:22:33:44:55";
	/**
	 * Tablet 1 uses scale 1; table 1 is open; product 10 (R$ 15,50) is weighed; 11 asks its quantity (no fractions), 12 its value,
	 * 13 its observations, 14 its quantity (at most 5); 15 is composite.
	 */
	private static final String ROWS =
			"INSERT INTO Balanca VALUES (1, 'Balança Urano', 4, 9600, 'BT', 500, NULL, NULL, '" + ENDERECO + "');"
			+ "UPDATE PDA SET pdaBalanca = 1, pdaTipoComanda = 1;"
			+ "UPDATE Mesas SET mesStatus = 1;"
			+ "INSERT INTO GrupoProduto VALUES (1, 'Frios', NULL, 1, 1, 1, 1);"
			+ "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proLePeso, proPrecoVenda, proPr_Status)"
			+ " VALUES (10, 'Queijo', 1, 1, 15.50, 1);"
			+ "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPedeQuantidade, proPedeValor, proObs, proPrecoVenda, proPr_Status)"
			+ " VALUES (11, 'Sobremesa', 1, 1, 0, 0, 9.00, 1), (12, 'Doce', 1, 0, 2, 0, 0, 1), (13, 'Pudim', 1, 0, 0, 1, 7.00, 1);"
			+ "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPedeQuantidade, proQtMaxPermitida, proMontagem, proPrecoVenda, proPr_Status)"
			+ " VALUES (14, 'Refrigerante', 1, 1, 5, 0, 6.50, 1), (15, 'Combo', 1, 0, 0, 1, 10.00, 1);"
			+ "INSERT INTO MontagemGrupo VALUES (1, 'Lanche');"
			+ "INSERT INTO ProdutoMontagemGrupo VALUES (1, 15, 1, 1, 1, 1, 1);"
			+ "INSERT INTO MontagemItem VALUES (1, 'X-Salada', null, 0);"
			+ "INSERT INTO Montagem (idMontagem, monMontagemGrupo, monMontagemItem, monValorUnitario, monQuantidade, monPedeQtde, monOrdem)"
			+ " VALUES (1, 1, 1, 15.00, 1, 0, 1);"
			+ "INSERT INTO Observacoes VALUES (1, 'Com calda', NULL, 0);"
			+ "INSERT INTO ProdutoOBS VALUES (13, 1, 1);"
			+ "INSERT INTO EmpresaEstoque VALUES (10, 1), (11, 1), (12, 1), (13, 1), (14, 1), (15, 1);";
	/**
	 * The scale's answer to a weight request: 0,250 kg at R$ 15,50/kg is 3,875, shown as 3,88. The
	 * tests expect the weight 0.250 and unit price 15.50 taken from it.
	 */
	private static final String LEITURA = "PESO L: 00.250\t TARA: 00.000\r\nID: 0112\r\n _____R$/kg:       15,50\r\n\tTOTAL R$:            3,88\r\n";

	private BluetoothDevice balanca;

	/** A fresh process: the scale objects of an earlier test are gone. */
	@Before
	public void novoProcesso() {
		// Both are static, so without new instances a connection, receiver or loaded scale from
		// one test would carry into the next.
		Global.NotificadorAcoes = new NotifyActions();
		Global.BTManager = new BluetoothManager();
	}

	/** Disconnects so the app's reader thread ends with the test. */
	@After
	public void desconecta() {
		// Nothing to stop when the test never connected, or the link already dropped.
		if (!Global.BTManager.getIsConnected()) return;
		Global.BTManager.DisconnectDevice(balanca);
		// Waits until no thread named for the Bluetooth reader is left, so it cannot read into the
		// next test's fresh BluetoothManager.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Read data from Bluetooth")));
	}

	@Test
	public void aWeighedProductTakesTheScalesReading() throws Exception {
		loggedIn(ROWS);
		// the start run again (Inicio made anew): the scale it loaded first no longer follows the connection
		Balanca antiga = Global.Balanca;
		Global.Inicializa(new Handler(Looper.getMainLooper()));
		// Paired before Principal opens, so the scale's address is found among the paired devices;
		// the second test opens first and gets the not-found message.
		ShadowBluetoothSocket scale = pareia();
		openPrincipal();
		// Bluetooth is off: the app asks for it and the system switches it on
		Intent ativa = shadowOf(principal).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ativa.getAction());
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(principal).receiveResult(ativa, Activity.RESULT_OK, null);
		TextView lblBalanca = principal.findViewById(R.id.lblStatusBalanca);
		// The connection completes off the main thread; the green status label is the sign it is
		// up.
		waitUntil(() -> lblBalanca.getCurrentTextColor() == Color.GREEN);
		assertFalse(antiga.getIsConnected());

		click(R.id.btnMesa);
		keypad("1");
		openGroup(0);
		GridView grid = principal.findViewById(R.id.gridView1);
		// sales that have ended no longer take the scale's reading: quantity and value prompts cancelled, the observation
		// list left, the composite screen left or finished, a quantity refused as fractional or over the maximum
		tap(grid, "Sobremesa");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelar).performClick();
		tap(grid, "Doce");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelar).performClick();
		tap(grid, "Pudim");
		ListaObs obs = openStarted(principal, ListaObs.class);
		obs.onBackPressed();
		confirm("Deseja cancelar este item?");
		returnResult(principal, obs);
		tap(grid, "Combo");
		VendaComposta combo = openStarted(principal, VendaComposta.class);
		combo.onBackPressed();
		confirm("Deseja cancelar?");
		returnResult(principal, combo);
		tap(grid, "Combo");
		combo = openStarted(principal, VendaComposta.class);
		tap((GridView) combo.findViewById(R.id.gridView1), "X-Salada");
		combo.findViewById(R.id.btnFinalizar).performClick();
		returnResult(principal, combo);
		tap(grid, "Sobremesa");
		keypad("1,5");
		assertEquals("Produto não pode ser vendido com quantidade fracionada!", dialogMessage());
		tap(grid, "Refrigerante");
		keypad("8");
		assertEquals("Quantidade máxima para venda foi excedida!", dialogMessage());
		// Selling a weighed product sends the price frame and the weight request only now, so le()
		// must come after this tap.
		tap(grid, "Queijo");

		// the price frame for R$ 15,50 (digit sum 0x012B), then the weight request
		assertArrayEquals(new byte[] {7, '0', '0', '1', '5', '5', '0', 0x01, 0x2B, '\r', '\n', 4}, le(scale, 12));
		// Fed only after the request has been read, so the reading answers that request.
		scale.getInputStreamFeeder().write(LEITURA.getBytes());
		List<ComandaProduto> itens = Global.MesaAtual.getComanda().getPedidos();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Produto vendido:\nQueijo"));
		// Only the finished Combo and the weighed Queijo are items; the cancelled and refused
		// sales added none.
		assertEquals(Arrays.asList("Combo 1.000 x 15.00 - 0.00", "Queijo 0.250 x 15.50 - 0.00"), unsavedItems());
		assertEquals("Quantidade máxima para venda foi excedida!", dialogMessage()); // nothing asked, told or opened since
		assertNull(shadowOf(principal).getNextStartedActivityForResult());

		// a reading with no weight is refused
		tap(grid, "Queijo");
		// Consumes this sale's request bytes so the reply below follows the request.
		le(scale, 12);
		scale.getInputStreamFeeder().write("TARA: 00.000\r\n".getBytes());
		waitUntil(() -> dialogMessage().equals("Nenhum dado retornado pela balança"));
		// The refused reading adds no item to the same list.
		assertEquals(2, itens.size());
	}

	@Test
	public void theScaleScreenConnectsReadsAndSendsAPrice() throws Exception {
		loggedIn(ROWS);
		// Already on, so no enable request is started and Principal's first dialog is the
		// scale-not-found message.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		openPrincipal();
		assertTrue(dialogMessage().contains("Dispositivo com o endereço " + ENDERECO + " não foi encontrado entre os dispositivos pareados."));
		// the user pairs the scale and opens the scale screen from the options menu
		ShadowBluetoothSocket scale = pareia();
		// the manager's notices; the link can drop, and from then on the scale's input fails
		List<Integer> conexao = new CopyOnWriteArrayList<>(), dados = new CopyOnWriteArrayList<>();
		Global.NotificadorAcoes.registerReceiver(i -> conexao.add(i.getIntExtra(BluetoothManager.EXTRA_STATE, -1)), BluetoothManager.ACTION_CONNECTION_STATE_CHANGED);
		Global.NotificadorAcoes.registerReceiver(i -> dados.add(i.getIntExtra(BluetoothManager.EXTRA_STATE, -1)), BluetoothManager.ACTION_DATA_RECEIVED);
		AtomicBoolean caiu = new AtomicBoolean();
		// The socket's input stream is wrapped before the screen connects; once caiu is set,
		// available() fails as a dropped link would.
		ReflectionHelpers.setField(scale, "inputStream", new FilterInputStream(ReflectionHelpers.getField(scale, "inputStream")) {
			@Override
			public int available() throws IOException {
				if (caiu.get()) throw new IOException("Software caused connection abort");
				return super.available();
			}
		});
		choose("Balanças Bluetooth");
		ListaBluetoothDevices tela = openStarted(principal, ListaBluetoothDevices.class);
		ListView lista = tela.findViewById(R.id.lvwListaBluetooth);
		// The paired-device list fills in asynchronously.
		waitUntil(() -> lista.getAdapter().getCount() == 1);
		TextView linha = lista.getAdapter().getView(0, null, lista).findViewById(R.id.lstContent);
		assertEquals("Balança Urano\n   " + ENDERECO, linha.getText().toString());

		Button conectar = tela.findViewById(R.id.btnConectarBTDevice);
		conectar.performClick();
		// Connect with no row selected is refused; the row is selected next.
		assertEquals("Nenhum dispositivo bluetooth selecionado!", dialogMessage());
		lista.performItemClick(null, 0, 0);
		// a weight asked for while the connect runs starts no second connect
		scale.blockConnect();
		conectar.performClick();
		tela.findViewById(R.id.btnCapturaPeso).performClick();
		scale.unblockConnect();
		waitUntil(() -> conectar.getText().toString().equals("Desconectar"));
		// Exactly one CONNECTING and one CONNECTED: the capture click started no second connect.
		assertEquals(Arrays.asList(BluetoothManager.BT_STATE_CONNECTING, BluetoothManager.BT_STATE_CONNECTED), conexao);

		tela.findViewById(R.id.btnEnviaPreco).performClick();
		keypad("12,50");
		// Checksum: 48+48+49+50+53+48 = 296 = 0x0128. No request byte follows, unlike a weighed
		// sale.
		assertArrayEquals(new byte[] {7, '0', '0', '1', '2', '5', '0', 0x01, 0x28, '\r', '\n'}, le(scale, 11));

		tela.findViewById(R.id.btnCapturaPeso).performClick();
		// Capturing sends only the one-byte request, no price frame.
		assertArrayEquals(new byte[] {4}, le(scale, 1));
		// a request left unanswered times out (15 s), and the next one still takes the reading
		waitUntil(() -> dados.contains(BluetoothManager.BT_NO_DATA_RECEIVED));
		// Sent after the timeout notice, so the reading below must be taken by this second
		// request.
		tela.findViewById(R.id.btnCapturaPeso).performClick();
		assertArrayEquals(new byte[] {4}, le(scale, 1));
		// the scale answers the request with its reading
		scale.getInputStreamFeeder().write(LEITURA.getBytes());
		waitUntil(() -> dialogMessage().startsWith("Peso/kg: 00.250\n"));
		assertTrue(dialogMessage().startsWith("Peso/kg: 00.250\nVl. Unit. R$: 15,50\nVl. Total R$: 3,88\n"));

		// the link drops: the screen and the manager see the scale disconnected
		caiu.set(true);
		waitUntil(() -> conectar.getText().toString().equals("Conectar"));
		assertFalse(Global.BTManager.getIsConnected());
	}

	/** The scale: a paired device with the Balanca row's address; the shadow gives every RFCOMM socket as this one. */
	private ShadowBluetoothSocket pareia() throws Exception {
		balanca = ShadowBluetoothDevice.newInstance(ENDERECO);
		shadowOf(balanca).setName("Balança Urano");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(balanca));
		return shadowOf(balanca.createRfcommSocketToServiceRecord(UUID.randomUUID()));
	}

	/** The next n bytes the app wrote to the scale. */
	private static byte[] le(ShadowBluetoothSocket scale, int n) throws IOException {
		// Holds the bytes the app wrote to the socket, in order.
		InputStream in = scale.getOutputStreamSink();
		waitUntil(() -> {
			try {
				// Waits for all n so the one read below gets them; bytes past n stay for the next
				// call.
				return in.available() >= n;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		byte[] b = new byte[n];
		in.read(b);
		return b;
	}
}
