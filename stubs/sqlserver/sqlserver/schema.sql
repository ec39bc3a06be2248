-- Stand-in for the back office's SQL Server database: the tables and columns the app reads and
-- writes (plain CREATE TABLE; keys the app takes from spc_geraID are plain int columns), the
-- stand-in's own tables (ParametroEmpresa, GeraID) and the functions as H2 aliases (sqlserver.Rotinas).

-- Latin1_General_CI_AS: case-insensitive, accent-sensitive comparison and order
SET COLLATION PORTUGUESE STRENGTH SECONDARY;

-- device and configuration
CREATE TABLE PDA (idPDA int PRIMARY KEY, pdaPDV int, pdaPerfil tinyint, pdaLeitorCodBar tinyint, pdaLeitorMag tinyint,
	pdaAmbiente int, pdaEmpresa int, pdaPedeMesa tinyint, pdaMostraPreco tinyint, pdaTipoComanda tinyint,
	pdaComandaVincCliente tinyint, pdaTipoObs tinyint, pdaLog tinyint, pdaBalanca int, pdaVersao varchar(200));
CREATE TABLE PDV (idPDV int PRIMARY KEY, pdvEmpresa int, pdvAmbiente int, pdvPedeMesa tinyint, pdvMostraPreco tinyint,
	pdvTipoComanda tinyint, pdvComandaVincCliente tinyint, pdvTipoObs tinyint, pdvLog tinyint);
CREATE TABLE Empresa (idEmpresa int PRIMARY KEY, empCNPJ varchar(20), empHoraInicioDia varchar(5), empHoraFimDia varchar(5));
CREATE TABLE Parametro (parMontagemDefQtde tinyint, parMontagemFormaCalc int, parMTAbreComanda tinyint, parPedirPessoas int,
	parComandaValidaDV tinyint, parValidaLimiteCliente tinyint, parUtilizaCredito tinyint, parMinCartao int, parMaxCartao int);
-- stand-in: the values dbo.fn_GetParam returns, per parameter number and company
CREATE TABLE ParametroEmpresa (parNumero int, parEmpresa int, parValor varchar(100), PRIMARY KEY (parNumero, parEmpresa));
-- stand-in: the last id spc_geraID gave per name
CREATE TABLE GeraID (nome varchar(100) PRIMARY KEY, ultimo int);
CREATE TABLE Ambiente (idAmbiente int PRIMARY KEY, ambDescricao varchar(50));
CREATE TABLE Balanca (idBalanca int PRIMARY KEY, balDescricao varchar(50), balTipo int, balBaudRate int, balPorta varchar(20),
	balIntervaloLeitura int, balMascara varchar(50), balMascaraEnvioValor varchar(50), balEnderecoBluetooth varchar(50));
CREATE TABLE operador (idOperador int PRIMARY KEY, opeNome varchar(50), opeSenha varchar(50), opeVendedor int, opePrivilegio int);
CREATE TABLE CaixaOperador (idCaixaOperador int PRIMARY KEY, caxPdv int, caxFimTurno datetime);

-- tables (mesas) and comandas
CREATE TABLE Mesas (idMesa int PRIMARY KEY, mesNumero int, mesDescricao varchar(50), mesStatus tinyint, mesSituacao tinyint,
	mesFilaEspera tinyint, mesTele tinyint, mesMT tinyint, mesOrcamento tinyint, mesOperacao int, mesAmbiente int, mesEmpresa int,
	sysRegistro datetime);
CREATE TABLE Comanda (idComanda int PRIMARY KEY, comNumero int, comMesa int, comAbertura datetime, comFechamento datetime,
	comStatus tinyint, comCliente int, comEntregador int, comNroPessoas int, comEletronica tinyint, comNomeCliente varchar(100),
	comDesc money, comMotivoBloq int, comOperacao int, comNroUltPedido int, comDescrMesa varchar(100), comPreConta tinyint,
	comPDAPreConta int, comCaixaOperadorAbertura int, comOcorrenciaReserva int, opeInc int, sysInc datetime);
CREATE TABLE PrivilegioComanda (pcmNumeroComanda int, pcmEmpresa int, pcmPrivilegioMinimo int);
CREATE TABLE MotivoBloq (idMotivoBloq int PRIMARY KEY, mtbDescricao varchar(100));
CREATE TABLE ComandaTablet (idComandaTablet int PRIMARY KEY, cotComanda int, cotTablet int, cotMesa varchar(100), cotStatus tinyint,
	sysRegistro datetime, sysInc datetime, opeInc int, opeAlt int);

-- clients (cliLimiteCredito: stand-in, the limit spc_limite_cliente_comanda returns)
CREATE TABLE Cliente (idCliente int PRIMARY KEY, cliNome varchar(100), cliFantasia varchar(100), cliCpfCnpj varchar(20),
	cliRgIe varchar(20), cliTelefone varchar(20), cliCelular varchar(20), cliTipoObs tinyint, cliObservacao varchar(500),
	cliDataNasc datetime, cliStatus tinyint, cliPr_TipoPessoa tinyint, sysInc datetime, opeInc int, nodeDest int,
	cliLimiteCredito money);

-- products, observations, assembly, services (proTempo: stand-in, 1 = priced by the hour, see fn_CalcProdTempo)
CREATE TABLE GrupoProduto (idGrupoProduto int PRIMARY KEY, grpDescricao varchar(50), grpGrupoProdutoPai int, grpOrdemProduto int,
	grpEmpresa int, grpVende tinyint, grpStatus tinyint);
CREATE TABLE GrupoProdutoAmbiente (gpaGrupoProduto int, gpaAmbiente int);
CREATE TABLE Produto (idProduto int PRIMARY KEY, proDescricao varchar(100), proDescNota varchar(100), proPedeQuantidade tinyint,
	proGrupoProduto int, proQtMaxPermitida money, proPermiteFracao tinyint, proPedeValor tinyint, proObs tinyint,
	proComposicao tinyint, proLePeso tinyint, proVende tinyint, proPrecoVenda money, proMontagem tinyint, proIncideServico tinyint,
	proQtMaxItensMontagem int, proPr_Status tinyint, proTempo tinyint);
CREATE TABLE EmpresaProduto (idEmpresaProduto int PRIMARY KEY, eprProduto int, eprEmpresa int, eprGrupoProduto int, eprPrecoVenda money);
CREATE TABLE EmpresaProdutoObs (epoEmpresaProduto int, epoObs int, epoOrdem int);
CREATE TABLE EmpresaEstoque (eesProduto int, eesEmpresa int);
CREATE TABLE VFConfigProduto (vfcProduto int, vfcCorBotao int, vfcCorBotaoTexto int);
CREATE TABLE ProdutoPrecoAmbiente (praProduto int, praAmbiente int, praPrecoVenda money);
-- prmDescricao, idPromocaoItem, priValor (promotional unit price), priQtMax (quantity per comanda): stand-in, for spc_valida_promocao
CREATE TABLE Promocao (idPromocao int PRIMARY KEY, prmStatus tinyint, prmDescricao varchar(100));
CREATE TABLE PromocaoItem (idPromocaoItem int PRIMARY KEY, priPromocao int, priProduto int, priStatus tinyint, priValor money, priQtMax money);
CREATE TABLE Observacoes (idObs int PRIMARY KEY, obsDescricao varchar(100), obsDescrReduzida varchar(50), obsMarcado tinyint);
CREATE TABLE ProdutoOBS (pobProduto int, pobObs int, pobOrdem int);
CREATE TABLE ProdutoComposicao (idProdutoComposicao int PRIMARY KEY, prcProdutoPrincipal int, prcProduto int, prcQuantidade money,
	prcUnidade varchar(10), prcDivisorQuant money, prcVLAumento money, prcVLDiminui money, prcExibeVF tinyint, prcPreco money,
	prcStatus tinyint);
CREATE TABLE PerfilConsumo (idPerfilConsumo int PRIMARY KEY);
CREATE TABLE PerfilConsumoTablet (tapTablet int, tapPerfilConsumo int);
CREATE TABLE PerfilConsumoProduto (pcpPerfilConsumo int, pcpProduto int, pcpGrupoProduto int);
CREATE TABLE MontagemGrupo (idMontagemGrupo int PRIMARY KEY, mgrDescricao varchar(100));
CREATE TABLE ProdutoMontagemGrupo (idProdutoMontagemGrupo int PRIMARY KEY, pmgProduto int, pmgMontagemGrupo int, pmgQtdeItens int,
	pmgObrigaQtdeExata tinyint, pmgStatus tinyint, pmgOrdem int);
CREATE TABLE MontagemItem (idMontagemItem int PRIMARY KEY, moiDescricao varchar(100), moiDescrReduzida varchar(50), moiPossuiMontagemObs tinyint);
CREATE TABLE Montagem (idMontagem int PRIMARY KEY, monMontagemGrupo int, monMontagemItem int, monValorUnitario money, monQuantidade money,
	monPedeQtde tinyint, monAcaoVenda tinyint, monStatus tinyint, monOrdem int);
CREATE TABLE MontagemObs (idMontagemObs int PRIMARY KEY, mobMontagemItem int, mobObs int, mobOrdem int);
CREATE TABLE GrupoServico (idGrupoServico int PRIMARY KEY, grsDescricao varchar(100), grsStatus tinyint);
CREATE TABLE GrupoServicoAmbiente (gsaGrupoServico int, gsaAmbiente int);
CREATE TABLE Servico (idServico int PRIMARY KEY, srvDescricao varchar(40), srvValorUnitario money, srvPercentual money, srvTipo tinyint,
	srvMarcado tinyint, srvValorConsumo money, srvGrupoServico int, srvStatus tinyint, srvTele tinyint);
CREATE TABLE SubGrupo (codSubGrupo int PRIMARY KEY, ic_situacao tinyint);
CREATE TABLE subgrupocomposicao (codproduto int, codsubgrupocomposicao int, ic_ativo tinyint, ordem int);

-- order rows written by the app
CREATE TABLE ComandaProduto (idComandaProduto int PRIMARY KEY, copComanda int, copProduto int, copObs varchar(500), copHora datetime,
	copQuantidade money, copValorUnitario money, copValorTotal money, copDesc money, copPromocaoItem int, copItemNo int, copItemQt int,
	copPDV int, copAmbiente int, copPDA int, copAtendente int, copVendedor int, copStatus tinyint, copSituacao tinyint,
	copNroUltPedido int, copDescrMesa varchar(100), copOcorrenciaReservaItem int);
CREATE TABLE ComandaProdutoObs (idComandaProdutoObs int PRIMARY KEY, cpoComandaProduto int, cpoObs int);
CREATE TABLE ComandaProdutoComposicao (idComandaProdutoComposicao int PRIMARY KEY, cpcComandaProduto int, cpcProduto int,
	cpcQuantidade money, cpcStatus tinyint, cpcDivisor money, cpcUnidade varchar(10), cpcQuantOriginal money, cpcValor money,
	cpcProdutoComposicao int, sysRegistro datetime, sysInc datetime, opeInc int, opeAlt int);
CREATE TABLE ComandaProdutoMontagem (idComandaProdutoMontagem int PRIMARY KEY, cpmComandaProduto int, cpmMontagem int,
	cpmQuantidade money, cpmValorUnitario money, cpmValorLiquido money, cpmObs varchar(500));
CREATE TABLE ComandaProdutoMontagemObs (idComandaProdutoMontagemObs int PRIMARY KEY, cmoComandaProdutoMontagem int, cmoMontagemObs int);
CREATE TABLE ComandaServico (idComandaServico int PRIMARY KEY, cosComanda int, cosServico int, cosValorUnitario money,
	cosQuantidade money, cosValorTotal money, cosHora datetime, cosStatus tinyint, cosPDA int, cosAtendente int, cosVendedor int,
	cosPercentual money, cosTipo tinyint);

-- reservations
CREATE TABLE OcorrenciaReserva (idOcorrenciaReserva int PRIMARY KEY, oreCliente int, oreDataHoraReserva datetime, oreMesa varchar(100),
	oreSituacao tinyint, oreGuia varchar(100), oreTransporteProprio tinyint);
CREATE TABLE OcorrenciaReservaItem (idOcorrenciaReservaItem int PRIMARY KEY, oriOcorrenciaReserva int, oriProduto int,
	oriValorUnitario money, oriValorUnitarioAjustado money, oriQuantidade money, oriQuantidadeAjustadaTablet money,
	oriQuantidadeAnterior money, oriValorTotal money, oriValorTotalLiquido money, oriDesconto money, oriStatus tinyint, oriPDA int,
	sysInc datetime, opeInc int);
CREATE TABLE OcorrenciaReservaPagamento (idOcorrenciaReservaPagamento int PRIMARY KEY, orpOcorrenciaReserva int, orpStatus tinyint);

-- functions
CREATE ALIAS fn_GetParam FOR 'sqlserver.Rotinas.fn_GetParam';
CREATE ALIAS fn_GetOnlyInt FOR 'sqlserver.Rotinas.fn_GetOnlyInt';
CREATE ALIAS fn_split FOR 'sqlserver.Rotinas.fn_split';
CREATE ALIAS fn_TotalComandasDet3 FOR 'sqlserver.Rotinas.fn_TotalComandasDet3';
CREATE ALIAS fn_TotalComandaConsumo FOR 'sqlserver.Rotinas.fn_TotalComandaConsumo';
CREATE ALIAS fn_CalcProdTempo FOR 'sqlserver.Rotinas.fn_CalcProdTempo';
CREATE ALIAS fn_AplicaColuna FOR 'sqlserver.Rotinas.fn_AplicaColuna';
