package selmemex.util;

import android.os.Build;

import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import html.HtmlUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/* Proporciona métodos estáticos de uso general */
public abstract class SelmeMexUtils {
    // Mapa hash que agrupará los símbolos y que contendrá como clave el símbolo
    public static final HashMap symbolsByAmPm = new HashMap();
    // DateFormats con los que se interpretan las fechas
    public static ArrayList dateFormats = new ArrayList();
    // Prefijos telefónicos internacionales por código ISO de país
    public static final HashMap countryCodes=new HashMap();
    static {
        // ISO Alpha 2 Code + International Phone Code
        countryCodes.put("AC","247");   // Isla Ascensión
        // Values are dialling codes as digit strings with no leading plus. Several keys share one
        // code, so a code does not map back to a single country.
        countryCodes.put("AD","376");   // Andorra
        countryCodes.put("AE","971");   // Emiratos Árabes Unidos
        countryCodes.put("AF","93");    // Afganistán
        countryCodes.put("AG","1268");  // Antigua y Barbuda
        countryCodes.put("AI","1264");  // Anguila
        countryCodes.put("AL","355");   // Albania
        countryCodes.put("AM","374");   // Armenia
        countryCodes.put("AN","599");   // Antillas Holandesas
        countryCodes.put("AO","244");   // Angola
        countryCodes.put("AR","54");    // Argentina
        countryCodes.put("AS","1684");  // Samoa Americana
        countryCodes.put("AT","43");    // Austria
        countryCodes.put("AU","61");    // Australia
        countryCodes.put("AW","297");   // Aruba
        // AX holds 35818, which begins with FI's 358.
        countryCodes.put("AX","35818"); // Las Aland
        // The next put for AZ replaces this value, so AZ maps to 994.
        countryCodes.put("AZ","37497"); // Azerbaiyán (Nagorno-Karabaj)
        countryCodes.put("AZ","994");   // Azerbaiyán
        countryCodes.put("BA","387");   // Bosnia y Herzegovina
        countryCodes.put("BB","1246");  // Barbados
        countryCodes.put("BD","880");   // Bangladesh
        countryCodes.put("BE","32");    // Bélgica
        countryCodes.put("BF","226");   // Burkina Faso
        countryCodes.put("BG","359");   // Bulgaria
        countryCodes.put("BH","973");   // Bahrein
        countryCodes.put("BI","257");   // Burundi
        countryCodes.put("BJ","229");   // Benin
        countryCodes.put("BM","1441");  // Bermuda
        countryCodes.put("BN","673");   // Brunei Darussalam
        countryCodes.put("BO","591");   // Bolivia
        countryCodes.put("BR","55");    // Brasil
        countryCodes.put("BS","1242");  // Las Bahamas
        countryCodes.put("BT","975");   // Butan
        countryCodes.put("BW","267");   // Botswana
        countryCodes.put("BY","375");   // Bielorrusia
        countryCodes.put("BZ","501");   // Belice
        // CA and US both map to 1. Several Caribbean entries are 1 followed by three more digits.
        countryCodes.put("CA","1");     // Canadá
        countryCodes.put("CC","61");    // Islas Cocos (Keeling)
        countryCodes.put("CD","243");   // Congo (Rep. Dem)
        countryCodes.put("CF","236");   // República Centroafricana
        countryCodes.put("CG","242");   // Congo
        countryCodes.put("CH","41");    // Suiza, Liechtenstein
        countryCodes.put("CI","225");   // Costa de Marfil
        countryCodes.put("CK","682");   // Islas Cook
        countryCodes.put("CL","56");    // Chile
        countryCodes.put("CM","237");   // Camerún
        countryCodes.put("CN","86");    // China
        countryCodes.put("CO","57");    // Colombia
        countryCodes.put("CR","506");   // Costa Rica
        // CS and RS both hold 381.
        countryCodes.put("CS","381");   // Serbia y Montenegro
        countryCodes.put("CU","53");    // Cuba
        countryCodes.put("CV","238");   // Cabo Verde
        countryCodes.put("CX","61");    // Isla de Navidad
        // The next put for CY replaces this value, so CY maps to 357.
        countryCodes.put("CY","90392"); // Chipre del Norte
        countryCodes.put("CY","357");   // Chipre salvo norte
        countryCodes.put("CZ","420");   // República Checa
        countryCodes.put("DE","49");    // Alemania
        countryCodes.put("DJ","253");   // Djibouti
        countryCodes.put("DK","45");    // Dinamarca
        countryCodes.put("DM","1767");  // Dominica
        countryCodes.put("DO","1809");  // República Dominicana
        countryCodes.put("DZ","213");   // Argelia
        countryCodes.put("EC","593");   // Ecuador
        countryCodes.put("EE","372");   // Estonia
        countryCodes.put("EG","20");    // Egipto
        countryCodes.put("EH","212");   // Sahara Occidental
        countryCodes.put("ER","291");   // Eritrea
        countryCodes.put("ES","34");    // España
        countryCodes.put("ET","251");   // Etiopía
        countryCodes.put("FI","358");   // Finlandia
        countryCodes.put("FJ","679");   // Fiyi
        countryCodes.put("FK","500");   // Islas Malvinas
        countryCodes.put("FM","691");   // Micronesia
        countryCodes.put("FO","298");   // Isla Feroe
        countryCodes.put("FR","33");    // Francia
        countryCodes.put("GA","241");   // Gabón
        countryCodes.put("GB","44");    // Reino Unido
        countryCodes.put("GD","1473");  // Granada
        countryCodes.put("GE","995");   // Georgia
        countryCodes.put("GF","594");   // Guinea Francesa
        // GB, GG, IM and JE all map to 44.
        countryCodes.put("GG","44");    // Guernsey
        countryCodes.put("GH","233");   // Ghana
        countryCodes.put("GI","350");   // Gibraltar
        countryCodes.put("GL","299");   // Groenlandia
        countryCodes.put("GM","220");   // Gambia
        countryCodes.put("GN","224");   // Guinea
        countryCodes.put("GP","590");   // Guadalupe
        countryCodes.put("GQ","240");   // Guinea Ecuatorial
        countryCodes.put("GR","30");    // Grecia
        countryCodes.put("GT","502");   // Guatemala
        countryCodes.put("GU","1671");  // Guam
        countryCodes.put("GW","245");   // Guinea-Bissau
        countryCodes.put("GY","592");   // Guyana
        countryCodes.put("HK","852");   // Hong Kong
        countryCodes.put("HN","504");   // Honduras
        countryCodes.put("HR","385");   // Croacia
        countryCodes.put("HT","509");   // Haití
        countryCodes.put("HU","36");    // Hungría
        countryCodes.put("ID","62");    // Indonesia
        countryCodes.put("IE","353");   // Irlanda
        countryCodes.put("IL","972");   // Israel
        countryCodes.put("IM","44");    // Isla de Man
        countryCodes.put("IN","91");    // India
        countryCodes.put("IO","246");   // Territorio del Océano Índico Británico
        countryCodes.put("IQ","964");   // Irak
        countryCodes.put("IR","98");    // Irán
        countryCodes.put("IS","354");   // Islandia
        countryCodes.put("IT","39");    // Italia
        countryCodes.put("JE","44");    // Jersey
        countryCodes.put("JM","1876");  // Jamaica
        countryCodes.put("JO","962");   // Jordania
        countryCodes.put("JP","81");    // Japón
        countryCodes.put("KE","254");   // Kenia
        countryCodes.put("KG","996");   // Kirguistán
        countryCodes.put("KH","855");   // Camboya
        countryCodes.put("KI","686");   // Kiribati
        countryCodes.put("KM","269");   // Comores
        countryCodes.put("KN","1869");  // San Cristóbal y Nieves
        countryCodes.put("KP","850");   // Corea del Norte
        countryCodes.put("KR","82");    // Corea del Sur
        countryCodes.put("KW","965");   // Kuwait
        countryCodes.put("KY","1345");  // Islas Caimán
        // KZ and RU share 7.
        countryCodes.put("KZ","7");     // Kazajstán
        countryCodes.put("LA","856");   // Laos
        countryCodes.put("LB","961");   // Líbano
        countryCodes.put("LC","1758");  // Santa Lucía
        countryCodes.put("LI","423");   // Liechtenstein
        countryCodes.put("LK","94");    // Sri Lanka
        countryCodes.put("LR","231");   // Liberia
        countryCodes.put("LS","266");   // Lesoto
        countryCodes.put("LT","370");   // Lituania
        countryCodes.put("LU","352");   // Luxemburgo
        countryCodes.put("LV","371");   // Letonia
        countryCodes.put("LY","218");   // Libia
        countryCodes.put("MA","212");   // Marruecos
        countryCodes.put("MC","377");   // Mónaco
        // The next put for MD replaces this value, so MD maps to 373.
        countryCodes.put("MD","373533");// Moldavia (Transnistria)
        countryCodes.put("MD","373");   // Moldavia
        countryCodes.put("ME","382");   // Montenegro
        countryCodes.put("MG","261");   // Madagascar
        countryCodes.put("MH","692");   // Islas Marshall
        countryCodes.put("MK","389");   // Macedonia
        countryCodes.put("ML","223");   // Malí
        countryCodes.put("MM","95");    // Myanmar (Birmania)
        countryCodes.put("MN","976");   // Mongolia
        countryCodes.put("MO","853");   // Macao
        countryCodes.put("MP","1670");  // Las Islas Marianas del Norte
        countryCodes.put("MQ","596");   // Martinica
        countryCodes.put("MR","222");   // Mauritania
        countryCodes.put("MS","1664");  // Montserrat
        countryCodes.put("MT","356");   // Malta
        countryCodes.put("MU","230");   // Mauricio
        countryCodes.put("MV","960");   // Maldivas
        countryCodes.put("MW","265");   // Malawi
        countryCodes.put("MX","52");    // México
        countryCodes.put("MY","60");    // Malasia
        countryCodes.put("MZ","258");   // Mozambique
        countryCodes.put("NA","264");   // Namibia
        countryCodes.put("NC","687");   // Nueva Caledonia
        countryCodes.put("NE","227");   // Niger
        countryCodes.put("NF","672");   // Isla Norfolk
        countryCodes.put("NG","234");   // Nigeria
        countryCodes.put("NI","505");   // Nicaragua
        countryCodes.put("NL","31");    // Países Bajos (Holanda)
        countryCodes.put("NO","47");    // Noruega
        countryCodes.put("NP","977");   // Nepal
        countryCodes.put("NR","674");   // Nauru
        countryCodes.put("NU","683");   // Niue
        countryCodes.put("NZ","64");    // Nueva Zelanda
        countryCodes.put("OM","968");   // Omán
        countryCodes.put("PA","507");   // Panamá
        countryCodes.put("PE","51");    // Perú
        countryCodes.put("PF","689");   // Polinesia Francesa
        countryCodes.put("PG","675");   // Papúa Nueva Guinea
        countryCodes.put("PH","63");    // Filipinas
        countryCodes.put("PK","92");    // Pakistán
        countryCodes.put("PL","48");    // Polonia
        countryCodes.put("PM","508");   // San Pierre et Miquelon
        countryCodes.put("PR","1787");  // Puerto Rico
        countryCodes.put("PS","970");   // Palestina
        countryCodes.put("PT","351");   // Portugal
        countryCodes.put("PW","680");   // Palau
        countryCodes.put("PY","595");   // Paraguay
        countryCodes.put("QA","974");   // Qatar
        countryCodes.put("RE","262");   // Reunion
        countryCodes.put("RO","40");    // Rumanía
        countryCodes.put("RS","381");   // Serbia
        countryCodes.put("RU","7");     // Rusia
        countryCodes.put("RW","250");   // Ruanda
        countryCodes.put("SA","966");   // Arabia Saudita
        countryCodes.put("SB","677");   // Islas Salomón
        countryCodes.put("SC","248");   // Seychelles
        countryCodes.put("SD","249");   // Sudán
        countryCodes.put("SE","46");    // Suecia
        countryCodes.put("SG","65");    // Singapur
        countryCodes.put("SH","290");   // Santa Elena
        countryCodes.put("SI","386");   // Eslovenia
        countryCodes.put("SJ","47");    // Isla Jan Mayen, Isla Svalbard
        countryCodes.put("SK","421");   // Eslovaquia
        countryCodes.put("SL","232");   // Sierra Leona
        countryCodes.put("SM","378");   // San Marino
        countryCodes.put("SN","221");   // Senegal
        countryCodes.put("SO","252");   // Somalia
        // This line has the same key and value as the previous line, so the map is unchanged.
        countryCodes.put("SO","252");   // Somalilandia
        countryCodes.put("SR","597");   // Surinam
        countryCodes.put("ST","239");   // Sao Tomé y Príncipe
        countryCodes.put("SV","503");   // El Salvador
        countryCodes.put("SY","963");   // Siria
        countryCodes.put("SZ","268");   // Swazilandia
        // TA and SH both hold 290, and RE and YT both hold 262.
        countryCodes.put("TA","290");   // Tristán de Acunha
        countryCodes.put("TC","1649");  // Las Islas Turcas y Caicos
        countryCodes.put("TD","235");   // Chad
        countryCodes.put("TG","228");   // Tongo
        countryCodes.put("TH","66");    // Thailandia
        countryCodes.put("TJ","992");   // Tajikistán
        countryCodes.put("TK","690");   // Tokelau
        countryCodes.put("TL","670");   // Timor Leste
        countryCodes.put("TM","993");   // Turkmenistán
        countryCodes.put("TN","216");   // Tunisia
        countryCodes.put("TO","676");   // Tonga
        countryCodes.put("TR","90");    // Turquía
        countryCodes.put("TT","1868");  // Trinidad y Tobago
        countryCodes.put("TV","688");   // Tuvalu
        countryCodes.put("TW","886");   // Taiwán
        countryCodes.put("TZ","255");   // Tanzania
        countryCodes.put("UA","380");   // Ukrania
        countryCodes.put("UG","256");   // Uganda
        countryCodes.put("US","1");     // USA
        countryCodes.put("UY","598");   // Uruguay
        countryCodes.put("UZ","998");   // Uzbekistán
        countryCodes.put("VA","379");   // Ciudad del Vaticano, Ciudad del Estate
        countryCodes.put("VC","1784");  // San Vicente y las Granadinas
        countryCodes.put("VE","58");    // Venezuela
        countryCodes.put("VG","1284");  // Islas Vírgenes Británicas
        countryCodes.put("VI","1340");  // Islas Vírgenes de los EE.UU.
        countryCodes.put("VN","84");    // Vietnam
        countryCodes.put("VU","678");   // Vanuatu
        countryCodes.put("WF","681");   // Uallis Wallis y Futuna
        countryCodes.put("WS","685");   // Samoa
        countryCodes.put("YE","967");   // Yemen
        countryCodes.put("YT","262");   // Mayotte
        countryCodes.put("ZA","27");    // Sudáfrica
        countryCodes.put("ZM","260");   // Zambia
        countryCodes.put("ZW","263");   // Zimbawe
    }

    // Método que genera el mensaje que se envía cuando se comparte el resultado
    public static String buildShareText(MainActivity mainActivity, String result) {
        // The share pre-text is always the first line. With an empty result, the message is just
        // this line plus the footer.
        String buffer = mainActivity.getApplicationContext().getResources().getString(R.string.activityMain_sharePreText) + "\n";
        // Only the exact empty string skips both branches. A non-empty result is tagged "WA " when
        // multipleShare is set, and "TXT " otherwise.
        if (!result.equals("") && mainActivity.multipleShare) {
            // Both branches append the same string resource and a dashed separator before the
            // tagged result.
            buffer = HtmlUtils.concat(buffer, "\n").append(mainActivity.getApplicationContext().getResources().getString(R.string.send_report_request)).toString() + "\n\n-----------------------";
            buffer += "\nWA "+result;
        } else if (!result.equals("")) {
            // Con un fichero de texto el mensaje habla de fichero en lugar de chat
            buffer = HtmlUtils.concat(buffer.replace("chat seleccionado", "fichero seleccionado").replace("selected chat", "selected file"), "\n")
                    .append(mainActivity.getApplicationContext().getResources().getString(R.string.send_report_request)).toString() + "\n\n-----------------------";
            buffer += "\nTXT "+result;
        }
        // The footer starts with its own separator, so the tagged result sits between two dash
        // lines.
        buffer += buildFooter();
        return buffer;
    }

    // Método que devuelve el listado de dateFormats definido en dateFormats
    public static List getDateFormats() {
        // Rellenamos dateFormats con DateFormats solamente si está vacío
        if (dateFormats.size() == 0) {
            // This block runs only while the list is empty, so it normally runs once.
            // symbolsByAmPm is filled in the same pass and is not refilled on later calls.
            ArrayList patterns = new ArrayList<String>();
            // Procesamos el listado de patrones de fecha
            Locale[] availableLocales = Locale.getAvailableLocales();
            // The order of getAvailableLocales decides which locale keeps an AM/PM string shared
            // by several locales. Each 12-hour pattern is inserted at index 0, so a later locale's
            // pattern ends up ahead of an earlier one.
            for (Locale locale : availableLocales) {
                // Obtenemos un DateFormatSymbols con el idioma del bucle
                DateFormatSymbols formatSymbols = new DateFormatSymbols(locale);
                // Recorremos en este DateFormatSymbols los símbolos AM y PM
                for (String symbol : formatSymbols.getAmPmStrings()) {
                    // Cada símbolo se asocia al primer DateFormatSymbols en el que aparece
                    if (!symbolsByAmPm.containsKey(symbol)) {
                        symbolsByAmPm.put(symbol, formatSymbols);
                    }
                }
                // Obtenemos el patrón corto del idioma del bucle y eliminamos las comas
                String s = ((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale)).toPattern()
                        .replace(",", "");
                // Si el patrón incluye la designación AM o PM lo añadimos en primer lugar
                if (!patterns.contains(s))
                    if (s.contains("a"))
                        patterns.add(0, s);
                    else
                        patterns.add(s);
                // A partir de s creamos otro patrón con horas de 24, sin más símbolos que los permitidos y sin espacios repetidos ni finales
                s = s.replace("h", "H").replaceAll("[^dMyHm\\s\\:\\/\\.\\-]", "").replaceAll("[^\\p{L}]*$|[\\s]{2,}", " ").trim();
                // Example: "M/d/yy, h:mm a" loses its comma and becomes "M/d/yy h:mm a". It then
                // becomes "M/d/yy H:mm a", drops the 'a' and is trimmed to "M/d/yy H:mm". The
                // derived form is deduplicated on its own.
                if (!patterns.contains(s))
                    patterns.add(s);
            }
            // Añadimos el patrón corto según la configuración regional del terminal Android
            SimpleDateFormat dateTimeInstance = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
            // Unlike the per-locale patterns, the default pattern keeps its commas, so it can
            // differ from the stripped copy already in the list.
            String s = dateTimeInstance.toPattern();
            if (!patterns.contains(s)) {
                patterns.add(s);
            }
            // Creamos dateFormats con los patrones obtenidos
            dateFormats = new ArrayList<SimpleDateFormat>();
            for (Object pattern : patterns) {
                // The one-argument SimpleDateFormat constructor uses the default locale's symbols,
                // whatever locale the pattern came from.
                dateFormats.add(new SimpleDateFormat((String) pattern));
            }
            // Añadimos dos formatos globales por las dudas
            dateFormats.add(new SimpleDateFormat("HH:mm dd/MM/yy"));
            // These two fixed fallbacks come after every locale pattern: the two-digit year first,
            // then the four-digit year.
            dateFormats.add(new SimpleDateFormat("HH:mm dd/MM/yyyy"));
            // Añadimos por último el formato estándar del idioma del terminal
            dateFormats.add(dateTimeInstance);
        }
        // This returns the shared static list itself, not a copy. It always ends with the default
        // locale's formatter, whose pattern may already appear earlier.
        return dateFormats;
    }

    // Calcula días entre dos fechas (contando ambas, siempre + 1)
    public static long daysBetween(Date inicio, Date fin) {
        // Se ponen a cero horas y minutos antes de calcular la diferencia
        Calendar date1 = Calendar.getInstance();
        // Argument order does not matter because the difference is absolute. Two dates on the same
        // day give 1.
        date1.setTime(inicio);
        date1.set(Calendar.HOUR_OF_DAY, 0);
        date1.set(Calendar.MINUTE, 0);
        Calendar date2 = Calendar.getInstance();
        date2.setTime(fin);
        date2.set(Calendar.HOUR_OF_DAY, 0);
        date2.set(Calendar.MINUTE, 0);
        // The difference is rounded to whole days, so seconds left on the dates and an hour
        // gained or lost to summer time don't drop a day. For example, 2 days returns 3.
        long diff = Math.round(Math.abs(date2.getTimeInMillis() - date1.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
        return (diff + 1);
    }

    // Método que genera el pie de página que se envía cuando se comparte el resultado
    public static String buildFooter() {
        // Variables:
        StringBuilder buffer;
        long days;
        String comments;
        SimpleDateFormat formatter;
        // Creamos la variable buffer con el nombre de la aplicación y su versión
        String versionName = "Chat Stats 7.3";
        // Footer layout: a separator, then the name and version, then ".days.runs" when the
        // preferences can be read.
        buffer=new StringBuilder("\n-----------------------\n"+versionName);
        // Obtenemos una cadena compuesta por la diferencia en días entre la fecha de instalación y hoy más el número de veces que se ejecutaron estadísticas
        comments="";
        try {
            // Añadimos las estadísticas de uso siempre y cuando no ocurra un error
            days = MainActivity.prefs.getLong("fechaInstalacion", 0);
            // The division is between longs, so the value is already whole days before Math.round.
            // For example, 302400000 ms (3.5 days) gives 3.
            days = Math.round((((new Date()).getTime() - days) / 86400000));
            long x = MainActivity.prefs.getLong("contadorEstadisticas", 0);
            comments += "." + days;
            comments += "." + x;
        } catch (Exception ignored) {
        }
        buffer.append(comments);
        // Añadimos la fecha de hoy en formato corto con el idioma definido en la configuración del terminal del usuario
        formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        buffer = HtmlUtils.concat(buffer.toString(), "\n");
        buffer.append(formatter.format(new Date()));
        // The line ends with the short date, then " (es_ES)" and the Android release. An empty
        // country yields "es_".
        buffer.append(" (").append(Locale.getDefault().getLanguage()).append("_").append(Locale.getDefault().getCountry()).append(")");
        // Añadimos al buffer la versión el sistema operativo Android del terminal del usuario
        buffer.append(" Android ").append(Build.VERSION.RELEASE);
        buffer.append("\n-----------------------");
        return buffer.toString();
    }

    // Nombre y versión de la aplicación con la versión de Android, al principio de la información de depuración
    public static String getVersionInfo() {
        return "Chat Stats 7.3 (Android " + Build.VERSION.RELEASE + ")";
    }

    // Trunca una cadena
    public static String truncate(int digits, String s) {
        // digits must not be negative. A negative value always passes this test, and substring
        // then throws. For example, truncate(3, "abcdef") returns "abc", and shorter strings come
        // back unchanged.
        if (s.length() > digits) {
            return s.substring(0, digits);
        }
        return s;
    }
}
