-- Stand-in for the back office's data: demo rows for the start command (one company, a PDV and the
-- tablet IdPDA 1, operator 1 with password 1234, tables, groups, products, a service and one
-- reservation for today). Tests load their own rows instead.
INSERT INTO Empresa VALUES (1, '12.345.678/0001-90', '06:00', '23:59');
INSERT INTO Ambiente VALUES (1, 'Salão'), (2, 'Varanda');
INSERT INTO PDV VALUES (1, 1, 1, 1, 1, 0, 0, 0, 0);
INSERT INTO PDA (idPDA, pdaPDV, pdaPerfil, pdaLeitorCodBar, pdaLeitorMag, pdaEmpresa) VALUES (1, 1, 0, 0, 0, 1);
INSERT INTO Parametro VALUES (0, 0, 1, 0, 0, 0, 0, 1, 6);
-- 43 mesmo número de comanda em mesas, 74 abre comanda pelo nº da mesa, 82 vincula cliente, 109 serviço (2 percentual),
-- 194 critério de pesquisa, 2 limite de horas para reabrir, 153 seleciona ambiente, 163 agrupa pedido na mesa,
-- 31 limite de crédito da comanda, 114 tolerância, 17 tipo do cartão (0 pós-pago), 159 composição como observação
INSERT INTO ParametroEmpresa VALUES (43, 1, '0'), (74, 1, '0'), (82, 1, '0'), (109, 1, '2'), (194, 1, '0'), (2, 1, '4'),
	(153, 1, '1'), (163, 1, '0'), (31, 1, '0'), (114, 1, '0,00'), (17, 1, '0'), (159, 1, '0');
-- senha: md5 de '1234'
INSERT INTO operador VALUES (1, 'Operador Demo', '81dc9bdb52d04dc20036dbd8313ed055', 1, 9);
INSERT INTO Mesas (idMesa, mesNumero, mesDescricao, mesStatus, mesSituacao, mesTele, mesOperacao, mesAmbiente, mesEmpresa)
	VALUES (1, 1, 'Mesa 1', 0, 1, 0, 0, 1, 1), (2, 2, 'Mesa 2', 0, 1, 0, 0, 1, 1), (3, 3, 'Mesa 3', 0, 1, 0, 0, 1, 1),
	(4, 4, 'Mesa 4', 0, 1, 0, 0, 2, 1);
INSERT INTO GrupoProduto VALUES (1, 'Bebidas', NULL, 1, 1, 1, 1), (2, 'Pratos', NULL, 1, 1, 1, 1);
INSERT INTO GrupoProdutoAmbiente VALUES (1, 1), (1, 2), (2, 1);
INSERT INTO Produto (idProduto, proDescricao, proPedeQuantidade, proGrupoProduto, proPedeValor, proObs, proVende, proPrecoVenda, proPr_Status)
	VALUES (1, 'Refrigerante lata', 0, 1, 0, 1, 1, 6.50, 1), (2, 'Água mineral', 0, 1, 0, 0, 1, 4.00, 1),
	(3, 'Cerveja long neck', 0, 1, 0, 0, 1, 9.90, 1), (4, 'Prato executivo', 0, 2, 0, 1, 1, 32.90, 1),
	(5, 'Porção de fritas', 0, 2, 0, 0, 1, 24.00, 1);
INSERT INTO EmpresaEstoque VALUES (1, 1), (2, 1), (3, 1), (4, 1), (5, 1);
INSERT INTO Observacoes VALUES (1, 'Sem gelo', NULL, 0), (2, 'Com limão', NULL, 0), (3, 'Sem cebola', NULL, 0);
INSERT INTO ProdutoOBS VALUES (1, 1, 1), (1, 2, 2), (4, 3, 1);
INSERT INTO Servico VALUES (1, 'Taxa de serviço 10%', NULL, 10, 1, 1, 0, NULL, 1, 0);
INSERT INTO PerfilConsumo VALUES (1);
INSERT INTO PerfilConsumoTablet VALUES (1, 1);
INSERT INTO PerfilConsumoProduto VALUES (1, NULL, 1), (1, NULL, 2);
INSERT INTO Cliente (idCliente, cliNome, cliCpfCnpj, cliTelefone, cliStatus, cliPr_TipoPessoa) VALUES (1, 'Cliente Demo', '123.456.789-09', '(11) 5555-1234', 1, 2);
INSERT INTO OcorrenciaReserva VALUES (1, 1, DATEADD(HOUR, 20, CAST(CURRENT_DATE AS TIMESTAMP)), NULL, 2, 'Responsável Demo', 0);
INSERT INTO OcorrenciaReservaItem (idOcorrenciaReservaItem, oriOcorrenciaReserva, oriProduto, oriValorUnitario, oriQuantidade,
	oriValorTotal, oriValorTotalLiquido, oriDesconto, oriStatus) VALUES (1, 1, 4, 32.90, 4, 131.60, 131.60, 0, 0);
