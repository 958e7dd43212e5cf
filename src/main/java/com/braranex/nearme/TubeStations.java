/*
 * Holds a fixed, in-memory table of stations and offers static lookups over it; each station has a
 * numeric id, a latitude/longitude pair and a display name. Every method reads the one static
 * array, so the positions used by size, elementAt, getNameAt and getNames all refer to the same
 * slots in the same order. Lookups by id or by name scan the table linearly and return the first
 * match or null. Index-based access throws instead when the index is out of range. StationInfo
 * objects are created once when the class is initialized and are then shared by every caller.
 */
package com.braranex.nearme;

/**
 * Static-only holder with no per-instance state, so the table is built once at class
 * initialization and never rebuilt.
 */
public class TubeStations {
	/**
	 * One station record. Its fields are assigned only in the constructor and no setter exists, so
	 * a record keeps its constructed values and can be handed out to many callers at once.
	 */
	public static class StationInfo {
		
		/**
		 * Identifier matched by fromId. It is independent of the record's position in the table:
		 * Aldgate East carries id 3 but sits at index 1, while Aldgate carries id 2 at index 2.
		 */
		private int m_id;
		/**
		 * Latitude in decimal degrees; across the table it ranges from 51.4022 (Morden) to 51.7052
		 * (Chesham).
		 */
		private double m_lat;
		/**
		 * Longitude in decimal degrees, negative west of the zero meridian; values run from
		 * -0.6110 (Chesham) to 0.2510 (Upminster).
		 */
		private double m_lon;
		/**
		 * Exact display text and also the key fromName compares against. It includes suffixes such
		 * as "(B)", "(C)" or "(H)" that tell apart stations sharing a base name.
		 */
		private String m_name;
		
		/**
		 * Stores the arguments unchecked. The lookups rely on each name being non-null, because
		 * fromName calls equalsIgnoreCase on every stored name it passes while scanning.
		 */
		public StationInfo(int id, double lat, double lon, String name) {
			m_id = id;
			m_lat = lat;
			m_lon = lon;
			m_name = name;
		}
		
		public int getId() {
			return m_id;
		}
		
		/**
		 * Degrees north, as stored; no conversion or rounding is applied on the way out.
		 */
		public double getLatitude() {
			return m_lat;
		}
		
		/**
		 * Degrees east, with west given as a negative value, returned exactly as stored.
		 */
		public double getLongitude() {
			return m_lon;
		}
		
		public String getName() {
			return m_name;
		}
		
		/**
		 * Returns only the name. Any list or adapter that renders items through toString therefore
		 * shows the station name instead of the default class-and-hash text.
		 */
		public String toString() {
			return getName();
		}
	}

	/**
	 * Single shared table built once at class load; the order written here defines every index
	 * used by elementAt, getNameAt and getNames. Ids do not follow this order, so an index must
	 * never be passed where an id is expected, or the reverse. For example, elementAt(1).getId()
	 * is 3, while fromId(1) is Acton Town at index 0.
	 */
	private static final StationInfo[] m_stations = new StationInfo[] {
		new StationInfo(1, 51.5028, -0.2801, "Acton Town"),
		new StationInfo(3, 51.5154, -0.0726, "Aldgate East"),
		new StationInfo(2, 51.5143, -0.0755, "Aldgate"),
		new StationInfo(4, 51.5107, -0.0130, "All Saints"),
		new StationInfo(5, 51.5407, -0.2997, "Alperton"),
		new StationInfo(6, 51.6736, -0.6070, "Amersham"),
		new StationInfo(7, 51.5322, -0.1058, "Angel"),
		new StationInfo(8, 51.5653, -0.1353, "Archway"),
		new StationInfo(9, 51.6164, -0.1331, "Arnos Grove"),
		new StationInfo(10, 51.5586, -0.1059, "Arsenal"),
		new StationInfo(11, 51.5226, -0.1571, "Baker Street"),
		new StationInfo(12, 51.4431, -0.1525, "Balham"),
		new StationInfo(13, 51.5133, -0.0886, "Bank"),
		new StationInfo(14, 51.5204, -0.0979, "Barbican"),
		new StationInfo(15, 51.5396, 0.0810, "Barking"),
		new StationInfo(16, 51.5856, 0.0887, "Barkingside"),
		new StationInfo(17, 51.4905, -0.2139, "Barons Court"),
		new StationInfo(18, 51.5121, -0.1879, "Bayswater"),
		new StationInfo(20, 51.5087, 0.0550, "Beckton Park"),
		new StationInfo(19, 51.5148, 0.0613, "Beckton"),
		new StationInfo(21, 51.5403, 0.1270, "Becontree"),
		new StationInfo(22, 51.5504, -0.1642, "Belsize Park"),
		new StationInfo(23, 51.4979, -0.0637, "Bermondsey"),
		new StationInfo(24, 51.5270, -0.0549, "Bethnal Green"),
		new StationInfo(25, 51.5120, -0.1031, "Blackfriars"),
		new StationInfo(26, 51.5867, -0.0417, "Blackhorse Road"),
		new StationInfo(27, 51.5079, -0.0066, "Blackwall"),
		new StationInfo(28, 51.5142, -0.1494, "Bond Street"),
		new StationInfo(29, 51.5011, -0.0943, "Borough"),
		new StationInfo(30, 51.4956, -0.3250, "Boston Manor"),
		new StationInfo(31, 51.6071, -0.1243, "Bounds Green"),
		new StationInfo(32, 51.5273, -0.0208, "Bow Church"),
		new StationInfo(33, 51.5269, -0.0247, "Bow Road"),
		new StationInfo(34, 51.5766, -0.2136, "Brent Cross"),
		new StationInfo(35, 51.4627, -0.1145, "Brixton"),
		new StationInfo(36, 51.5248, -0.0119, "Bromley-By-Bow"),
		new StationInfo(37, 51.6266, 0.0471, "Buckhurst Hill"),
		new StationInfo(38, 51.6028, -0.2641, "Burnt Oak"),
		new StationInfo(39, 51.5481, -0.1188, "Caledonian Road"),
		new StationInfo(40, 51.5392, -0.1426, "Camden Town"),
		new StationInfo(41, 51.4982, -0.0502, "Canada Water"),
		new StationInfo(42, 51.5051, -0.0209, "Canary Wharf"),
		new StationInfo(43, 51.5147, 0.0082, "Canning Town"),
		new StationInfo(44, 51.5113, -0.0904, "Cannon Street"),
		new StationInfo(45, 51.6078, -0.2947, "Canons Park"),
		new StationInfo(46, 51.6679, -0.5610, "Chalfont & Latimer"),
		new StationInfo(47, 51.5441, -0.1538, "Chalk Farm"),
		new StationInfo(48, 51.5185, -0.1111, "Chancery Lane"),
		new StationInfo(49, 51.5080, -0.1247, "Charing Cross"),
		new StationInfo(50, 51.7052, -0.6110, "Chesham"),
		new StationInfo(51, 51.6177, 0.0755, "Chigwell"),
		new StationInfo(52, 51.4946, -0.2678, "Chiswick Park"),
		new StationInfo(53, 51.6543, -0.5183, "Chorleywood"),
		new StationInfo(54, 51.4618, -0.1384, "Clapham Common"),
		new StationInfo(55, 51.4649, -0.1299, "Clapham North"),
		new StationInfo(56, 51.4527, -0.1480, "Clapham South"),
		new StationInfo(57, 51.6517, -0.1496, "Cockfosters"),
		new StationInfo(58, 51.5955, -0.2502, "Colindale"),
		new StationInfo(59, 51.4180, -0.1778, "Colliers Wood"),
		new StationInfo(60, 51.5129, -0.1243, "Covent Garden"),
		new StationInfo(61, 51.4957, -0.0144, "Crossharbour & London Arena"),
		new StationInfo(62, 51.6470, -0.4412, "Croxley"),
		new StationInfo(63, 51.5095, 0.0276, "Custom House"),
		new StationInfo(64, 51.4827, -0.0096, "Cutty Sark"),
		new StationInfo(65, 51.5085, 0.0640, "Cyprus"),
		new StationInfo(66, 51.5443, 0.1655, "Dagenham East"),
		new StationInfo(67, 51.5417, 0.1469, "Dagenham Heathway"),
		new StationInfo(68, 51.6455, 0.0838, "Debden"),
		new StationInfo(69, 51.4740, -0.0216, "Deptford Bridge"),
		new StationInfo(70, 51.5223, -0.0173, "Devons Road"),
		new StationInfo(71, 51.5520, -0.2387, "Dollis Hill"),
		new StationInfo(72, 51.5152, -0.3017, "Ealing Broadway"),
		new StationInfo(73, 51.5101, -0.2882, "Ealing Common"),
		new StationInfo(74, 51.4920, -0.1973, "Earl's Court"),
		new StationInfo(76, 51.5168, -0.2474, "East Acton"),
		new StationInfo(77, 51.5874, -0.1650, "East Finchley"),
		new StationInfo(78, 51.5394, 0.0518, "East Ham"),
		new StationInfo(79, 51.5093, -0.0021, "East India"),
		new StationInfo(80, 51.4586, -0.2112, "East Putney"),
		new StationInfo(75, 51.5765, -0.3970, "Eastcote"),
		new StationInfo(82, 51.5199, -0.1679, "Edgware Road (B)"),
		new StationInfo(83, 51.5203, -0.1700, "Edgware Road (C)"),
		new StationInfo(81, 51.6137, -0.2750, "Edgware"),
		new StationInfo(84, 51.4943, -0.1001, "Elephant & Castle"),
		new StationInfo(85, 51.5496, 0.1977, "Elm Park"),
		new StationInfo(86, 51.4693, -0.0174, "Elverson Road"),
		new StationInfo(87, 51.5074, -0.1223, "Embankment"),
		new StationInfo(88, 51.6937, 0.1139, "Epping"),
		new StationInfo(90, 51.5260, -0.1359, "Euston Square"),
		new StationInfo(89, 51.5282, -0.1337, "Euston"),
		new StationInfo(91, 51.5960, 0.0912, "Fairlop"),
		new StationInfo(92, 51.5203, -0.1053, "Farringdon"),
		new StationInfo(93, 51.6012, -0.1932, "Finchley Central"),
		new StationInfo(94, 51.5472, -0.1803, "Finchley Road"),
		new StationInfo(95, 51.5642, -0.1065, "Finsbury Park"),
		new StationInfo(96, 51.4804, -0.1950, "Fulham Broadway"),
		new StationInfo(97, 51.5096, 0.0716, "Gallions Reach"),
		new StationInfo(98, 51.5765, 0.0663, "Gants Hill"),
		new StationInfo(99, 51.4945, -0.1829, "Gloucester Road"),
		new StationInfo(100, 51.5724, -0.1941, "Golders Green"),
		new StationInfo(101, 51.5018, -0.2267, "Goldhawk Road"),
		new StationInfo(102, 51.5205, -0.1347, "Goodge Street"),
		new StationInfo(103, 51.6132, 0.0923, "Grange Hill"),
		new StationInfo(104, 51.5238, -0.1439, "Great Portland Street"),
		new StationInfo(107, 51.5067, -0.1428, "Green Park"),
		new StationInfo(105, 51.5423, -0.3456, "Greenford"),
		new StationInfo(106, 51.4781, -0.0149, "Greenwich"),
		new StationInfo(108, 51.4915, -0.2754, "Gunnersbury"),
		new StationInfo(109, 51.6030, 0.0933, "Hainault"),
		new StationInfo(110, 51.4936, -0.2251, "Hammersmith"),
		new StationInfo(111, 51.5568, -0.1780, "Hampstead"),
		new StationInfo(112, 51.5302, -0.2933, "Hanger Lane"),
		new StationInfo(113, 51.5362, -0.2575, "Harlesden"),
		new StationInfo(114, 51.5925, -0.3351, "Harrow & Wealdston"),
		new StationInfo(115, 51.5793, -0.3366, "Harrow-on-the-Hill"),
		new StationInfo(116, 51.4669, -0.4227, "Hatton Cross"),
		new StationInfo(118, 51.4598, -0.4476, "Heathrow Terminal 4"),
		new StationInfo(117, 51.4713, -0.4524, "Heathrow Terminals 1, 2 & 3"),
		new StationInfo(119, 51.5829, -0.2259, "Hendon Central"),
		new StationInfo(120, 51.5033, -0.0215, "Heron Quays"),
		new StationInfo(121, 51.6503, -0.1943, "High Barnet"),
		new StationInfo(122, 51.5009, -0.1925, "High Street Kensington"),
		new StationInfo(123, 51.5460, -0.1040, "Highbury & Islington"),
		new StationInfo(124, 51.5777, -0.1458, "Highgate"),
		new StationInfo(125, 51.5538, -0.4499, "Hillingdon"),
		new StationInfo(126, 51.5174, -0.1200, "Holborn"),
		new StationInfo(127, 51.5075, -0.2060, "Holland Park"),
		new StationInfo(128, 51.5526, -0.1132, "Holloway Road"),
		new StationInfo(129, 51.5539, 0.2184, "Hornchurch"),
		new StationInfo(130, 51.4713, -0.3665, "Hounslow Central"),
		new StationInfo(131, 51.4733, -0.3564, "Hounslow East"),
		new StationInfo(132, 51.4734, -0.3855, "Hounslow West"),
		new StationInfo(133, 51.5027, -0.1527, "Hyde Park Corner"),
		new StationInfo(134, 51.5619, -0.4421, "Ickenham"),
		new StationInfo(135, 51.4871, -0.0101, "Island Gardens"),
		new StationInfo(136, 51.4884, -0.1053, "Kennington"),
		new StationInfo(137, 51.5304, -0.2250, "Kensal Green"),
		new StationInfo(138, 51.4983, -0.2106, "Kensington (Olympia)"),
		new StationInfo(139, 51.5507, -0.1402, "Kentish Town"),
		new StationInfo(140, 51.5816, -0.3162, "Kenton"),
		new StationInfo(141, 51.4770, -0.2850, "Kew Gardens"),
		new StationInfo(143, 51.5351, -0.1939, "Kilburn Park"),
		new StationInfo(142, 51.5471, -0.2047, "Kilburn"),
		new StationInfo(307, 51.5020, 0.0627, "King George V"),
		new StationInfo(145, 51.5308, -0.1238, "King's Cross St. Pancras"),
		new StationInfo(144, 51.5846, -0.2786, "Kingsbury"),
		new StationInfo(146, 51.5015, -0.1607, "Knightsbridge"),
		new StationInfo(147, 51.5172, -0.2107, "Ladbroke Grove"),
		new StationInfo(148, 51.4991, -0.1115, "Lambeth North"),
		new StationInfo(149, 51.5119, -0.1756, "Lancaster Gate"),
		new StationInfo(150, 51.5139, -0.2172, "Latimer Road"),
		new StationInfo(151, 51.5113, -0.1281, "Leicester Square"),
		new StationInfo(152, 51.4657, -0.0142, "Lewisham"),
		new StationInfo(153, 51.5566, -0.0053, "Leyton"),
		new StationInfo(154, 51.5683, 0.0083, "Leytonstone"),
		new StationInfo(155, 51.5123, -0.0396, "Limehouse"),
		new StationInfo(156, 51.5178, -0.0823, "Liverpool Street"),
		new StationInfo(157, 51.5052, -0.0864, "London Bridge"),
		new StationInfo(306, 51.5037, 0.0488, "London City Airport"),
		new StationInfo(158, 51.6412, 0.0558, "Loughton"),
		new StationInfo(159, 51.5300, -0.1854, "Maida Vale"),
		new StationInfo(160, 51.5712, -0.0958, "Manor House"),
		new StationInfo(161, 51.5122, -0.0940, "Mansion House"),
		new StationInfo(162, 51.5136, -0.1586, "Marble Arch"),
		new StationInfo(163, 51.5225, -0.1631, "Marylebone"),
		new StationInfo(164, 51.5249, -0.0332, "Mile End"),
		new StationInfo(165, 51.6082, -0.2103, "Mill Hill East"),
		new StationInfo(166, 51.5108, -0.0863, "Monument"),
		new StationInfo(168, 51.6294, -0.4320, "Moor Park"),
		new StationInfo(167, 51.5186, -0.0886, "Moorgate"),
		new StationInfo(169, 51.4022, -0.1948, "Morden"),
		new StationInfo(170, 51.5342, -0.1387, "Mornington Crescent"),
		new StationInfo(171, 51.4902, -0.0145, "Mudchute"),
		new StationInfo(172, 51.5542, -0.2503, "Neasden"),
		new StationInfo(175, 51.4757, -0.0402, "New Cross Gate"),
		new StationInfo(174, 51.4767, -0.0327, "New Cross"),
		new StationInfo(173, 51.5756, 0.0899, "Newbury Park"),
		new StationInfo(181, 51.5237, -0.2597, "North Acton"),
		new StationInfo(182, 51.5175, -0.2887, "North Ealing"),
		new StationInfo(183, 51.5005, 0.0039, "North Greenwich"),
		new StationInfo(184, 51.5846, -0.3626, "North Harrow"),
		new StationInfo(185, 51.5621, -0.3034, "North Wembley"),
		new StationInfo(176, 51.4995, -0.3142, "Northfields"),
		new StationInfo(177, 51.5483, -0.3687, "Northolt"),
		new StationInfo(178, 51.5784, -0.3184, "Northwick Park"),
		new StationInfo(180, 51.6004, -0.4092, "Northwood Hills"),
		new StationInfo(179, 51.6111, -0.4240, "Northwood"),
		new StationInfo(186, 51.5094, -0.1967, "Notting Hill Gate"),
		new StationInfo(187, 51.6476, -0.1318, "Oakwood"),
		new StationInfo(188, 51.5263, -0.0873, "Old Street"),
		new StationInfo(190, 51.4813, -0.3522, "Osterley"),
		new StationInfo(191, 51.4819, -0.1130, "Oval"),
		new StationInfo(192, 51.5150, -0.1415, "Oxford Circus"),
		new StationInfo(193, 51.5154, -0.1755, "Paddington"),
		new StationInfo(194, 51.5270, -0.2841, "Park Royal"),
		new StationInfo(195, 51.4753, -0.2011, "Parsons Green"),
		new StationInfo(196, 51.5366, -0.3232, "Perivale"),
		new StationInfo(197, 51.5098, -0.1342, "Picadilly Circus"),
		new StationInfo(198, 51.4893, -0.1334, "Pimlico"),
		new StationInfo(199, 51.5926, -0.3805, "Pinner"),
		new StationInfo(200, 51.5313, 0.0172, "Plaistow"),
		new StationInfo(305, 51.5021, 0.0319, "Pontoon Dock"),
		new StationInfo(201, 51.5077, -0.0173, "Poplar"),
		new StationInfo(202, 51.5720, -0.2954, "Preston Road"),
		new StationInfo(203, 51.5093, 0.0336, "Prince Regent"),
		new StationInfo(204, 51.5343, -0.0139, "Pudding Mill Lane"),
		new StationInfo(205, 51.4682, -0.2089, "Putney Bridge"),
		new StationInfo(206, 51.5341, -0.2047, "Queen's Park"),
		new StationInfo(207, 51.5942, -0.2861, "Queensbury"),
		new StationInfo(208, 51.5107, -0.1877, "Queensway"),
		new StationInfo(209, 51.4942, -0.2359, "Ravenscourt Park"),
		new StationInfo(210, 51.5753, -0.3714, "Rayners Lane"),
		new StationInfo(211, 51.5763, 0.0454, "Redbridge"),
		new StationInfo(212, 51.5234, -0.1466, "Regent's Park"),
		new StationInfo(213, 51.4633, -0.3013, "Richmond"),
		new StationInfo(214, 51.6404, -0.4733, "Rickmansworth"),
		new StationInfo(215, 51.6171, 0.0439, "Roding Valley"),
		new StationInfo(216, 51.5010, -0.0525, "Rotherhithe"),
		new StationInfo(217, 51.5084, 0.0465, "Royal Albert"),
		new StationInfo(218, 51.5190, -0.1880, "Royal Oak"),
		new StationInfo(219, 51.5091, 0.0181, "Royal Victoria"),
		new StationInfo(221, 51.5606, -0.4103, "Ruislip Gardens"),
		new StationInfo(222, 51.5732, -0.4125, "Ruislip Manor"),
		new StationInfo(220, 51.5715, -0.4213, "Ruislip"),
		new StationInfo(223, 51.5230, -0.1244, "Russell Square"),
		new StationInfo(224, 51.5822, -0.0749, "Seven Sisters"),
		new StationInfo(225, 51.5117, -0.0560, "Shadwell"),
		new StationInfo(226, 51.5046, -0.2187, "Shepherd's Bush (C)"),
		new StationInfo(227, 51.5058, -0.2265, "Shepherd's Bush (H)"),
		new StationInfo(228, 51.5227, -0.0708, "Shoreditch"), 
		new StationInfo(229, 51.4924, -0.1565, "Sloane Square"),
		new StationInfo(230, 51.5808, 0.0216, "Snaresbrook"),
		new StationInfo(234, 51.5011, -0.3072, "South Ealing"),
		new StationInfo(235, 51.5646, -0.3521, "South Harrow"),
		new StationInfo(236, 51.4941, -0.1738, "South Kensington"),
		new StationInfo(237, 51.5701, -0.3081, "South Kenton"),
		new StationInfo(238, 51.5007, -0.0191, "South Quay"),
		new StationInfo(239, 51.5569, -0.3988, "South Ruislip"),
		new StationInfo(240, 51.4154, -0.1919, "South Wimbledon"),
		new StationInfo(241, 51.5917, 0.0275, "South Woodford"),
		new StationInfo(231, 51.4454, -0.2066, "Southfields"),
		new StationInfo(232, 51.6322, -0.1280, "Southgate"),
		new StationInfo(233, 51.5040, -0.1052, "Southwark"),
		new StationInfo(248, 51.4994, -0.1335, "St. James's Park"),
		new StationInfo(249, 51.5347, -0.1740, "St. John's Wood"),
		new StationInfo(250, 51.5146, -0.0973, "St. Paul's"),
		new StationInfo(242, 51.4950, -0.2459, "Stamford Brook"),
		new StationInfo(243, 51.6194, -0.3028, "Stanmore"),
		new StationInfo(244, 51.5221, -0.0470, "Stepney Green"),
		new StationInfo(245, 51.4723, -0.1230, "Stockwell"),
		new StationInfo(246, 51.5439, -0.2759, "Stonebridge Park"),
		new StationInfo(247, 51.5416, -0.0042, "Stratford"),
		new StationInfo(251, 51.5569, -0.3366, "Sudbury Hill"),
		new StationInfo(252, 51.5507, -0.3156, "Sudbury Town"),
		new StationInfo(253, 51.4933, -0.0478, "Surrey Quays"),
		new StationInfo(254, 51.5432, -0.1738, "Swiss Cottage"),
		new StationInfo(255, 51.5111, -0.1141, "Temple"),
		new StationInfo(256, 51.6717, 0.1033, "Theydon Bois"),
		new StationInfo(257, 51.4361, -0.1598, "Tooting Bec"),
		new StationInfo(258, 51.4275, -0.1680, "Tooting Broadway"),
		new StationInfo(259, 51.5165, -0.1310, "Tottenham Court Road"),
		new StationInfo(260, 51.5882, -0.0594, "Tottenham Hale"),
		new StationInfo(261, 51.6302, -0.1791, "Totteridge & Whetstone"),
		new StationInfo(262, 51.5106, -0.0743, "Tower Gateway"),
		new StationInfo(263, 51.5098, -0.0766, "Tower Hill"),
		new StationInfo(264, 51.5567, -0.1374, "Tufnell Park"),
		new StationInfo(265, 51.4951, -0.2547, "Turnham Green"),
		new StationInfo(266, 51.5904, -0.1028, "Turnpike Lane"),
		new StationInfo(268, 51.5582, 0.2343, "Upminster Bridge"),
		new StationInfo(267, 51.5590, 0.2510, "Upminster"),
		new StationInfo(269, 51.5385, 0.1014, "Upney"),
		new StationInfo(270, 51.5352, 0.0343, "Upton Park"),
		new StationInfo(271, 51.5463, -0.4786, "Uxbridge"),
		new StationInfo(272, 51.4861, -0.1253, "Vauxhall"),
		new StationInfo(273, 51.4965, -0.1447, "Victoria"),
		new StationInfo(274, 51.5830, -0.0195, "Walthamstow Central"),
		new StationInfo(275, 51.5775, 0.0288, "Wanstead"),
		new StationInfo(276, 51.5043, -0.0558, "Wapping"),
		new StationInfo(277, 51.5247, -0.1384, "Warren Street"),
		new StationInfo(278, 51.5235, -0.1835, "Warwick Avenue"),
		new StationInfo(279, 51.5036, -0.1143, "Waterloo"),
		new StationInfo(280, 51.6573, -0.4177, "Watford"),
		new StationInfo(281, 51.5519, -0.2963, "Wembley Central"),
		new StationInfo(282, 51.5635, -0.2795, "Wembley Park"),
		new StationInfo(286, 51.5180, -0.2809, "West Acton"),
		new StationInfo(287, 51.4872, -0.1953, "West Brompton"),
		new StationInfo(288, 51.6095, -0.1883, "West Finchley"),
		new StationInfo(289, 51.5287, 0.0056, "West Ham"),
		new StationInfo(290, 51.5469, -0.1906, "West Hampstead"),
		new StationInfo(291, 51.5795, -0.3533, "West Harrow"),
		new StationInfo(292, 51.5070, -0.0203, "West India Quay"),
		new StationInfo(293, 51.4907, -0.2065, "West Kensington"),
		new StationInfo(294, 51.5696, -0.4376, "West Ruislip"),
		new StationInfo(304, 51.5027, 0.0226, "West Silvertown"),
		new StationInfo(283, 51.5210, -0.2011, "Westbourne Park"),
		new StationInfo(284, 51.5097, -0.0265, "Westferry"),
		new StationInfo(285, 51.5010, -0.1254, "Westminster"),
		new StationInfo(296, 51.5120, -0.2239, "White City"),
		new StationInfo(295, 51.5194, -0.0612, "Whitechapel"),
		new StationInfo(297, 51.5492, -0.2215, "Willesden Green"),
		new StationInfo(298, 51.5326, -0.2478, "Willesden Junction"),
		new StationInfo(300, 51.4343, -0.1992, "Wimbledon Park"),
		new StationInfo(299, 51.4214, -0.2064, "Wimbledon"),
		new StationInfo(303, 51.5975, -0.1097, "Wood Green"),
		new StationInfo(301, 51.6070, 0.0341, "Woodford"),
		new StationInfo(302, 51.6179, -0.1856, "Woodside Park")
	};
	
	/**
	 * Number of entries; valid arguments for elementAt and getNameAt run from 0 to size() - 1.
	 */
	public static int size() { 
		return m_stations.length; 
	}

	/**
	 * Returns the table array itself, not a copy. Any element a caller replaces in it is therefore
	 * seen by every later lookup in this class, including fromId and fromName.
	 */
	public static StationInfo[] getStations() {
		return m_stations;
	}
	
	/**
	 * Direct index into the table. An index below zero, or at or above size(), throws
	 * ArrayIndexOutOfBoundsException rather than returning null, unlike the id and name lookups.
	 */
	public static StationInfo elementAt(int element) {
		return m_stations[element];
	}

	/**
	 * Same bounds rule as elementAt. The result equals elementAt(element).getName() and also
	 * getNames()[element], since all three read the same slot.
	 */
	public static String getNameAt(int element) {
		return m_stations[element].getName();
	}
	
	/**
	 * Linear scan that compares ids with == and returns the first entry whose id matches. If two
	 * entries ever shared an id, the later one could not be reached this way.
	 */
	public static StationInfo fromId(int id) {
		// The array is not indexed by id, so a call may examine every entry before giving up; a
		// miss always costs a full pass.
		for (int n = 0; n < m_stations.length; n++) {
			if (m_stations[n].getId() == id)
				return m_stations[n];
		}
		// Reached when no entry has the id, so callers must handle null. fromId(0) ends here,
		// while fromId(307) returns King George V from the middle of the array.
		return null;
	}
	
	/**
	 * Linear scan using a case-insensitive match on the whole name. fromName("acton town") returns
	 * the entry with id 1. A partial name such as "Edgware Road" returns null, because both stored
	 * names carry "(B)" or "(C)".
	 */
	public static StationInfo fromName(String name) {
		for (int n = 0; n < m_stations.length; n++) {
			// equalsIgnoreCase returns false for a null argument, so fromName(null) scans every
			// entry and ends with null instead of throwing. Spaces and punctuation must match
			// exactly, because no trimming or normalising is done.
			if (m_stations[n].getName().equalsIgnoreCase(name))
				return m_stations[n];
		}
		// Null signals no match, the same convention as fromId, so callers can treat both lookups
		// alike.
		return null;
	}
	
	/**
	 * Builds a fresh array on each call, so callers may change or sort it without touching the
	 * table. Before any sorting, position n holds the name at table index n, so a list position
	 * chosen from it can go straight to elementAt.
	 */
	public static String[] getNames() {
		// Sized to the table, so the loop below fills every slot and no entry of the result is
		// left null.
		String[] names = new String[m_stations.length];
		// Reads names in table order, keeping getNames aligned with elementAt and getNameAt index
		// for index.
		for (int n = 0; n < m_stations.length; n++) 
			names[n] = m_stations[n].getName();
		return names;
	}
}
