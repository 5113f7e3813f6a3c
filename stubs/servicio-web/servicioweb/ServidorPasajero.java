// Working replacement of the passenger web service (http://*.example/ws_pasajero/*.php and the
// control_panel_ images) and of Google Directions (https://maps.googleapis.com/maps/api/directions/json),
// on loopback. The app's URLs stay: iniciar() points Java at it with http.proxyHost/http.proxyPort and
// https.proxyHost/https.proxyPort. For https it makes a certificate with the JDK's keytool at start
// and trusts it in its own process. It starts from the data file stubs/servicio-web/datos.txt and
// keeps what changes (accounts, services, passwords, ratings) in memory. A run plays the control
// panel through asignarOperador, ponerUbicacionOperador and ponerCosto.
package servicioweb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ServidorPasajero {
    private static final String CARPETA = "stubs/servicio-web/";
    private static final double VELOCIDAD_CIUDAD = 30 / 3.6; // metros por segundo
    private static ServidorPasajero instancia;

    private final ServerSocket servidor;
    private SSLContext ssl;
    private String clave = "";
    private final List<String> mensajesBase = new ArrayList<>();
    private final List<String> pasajerosBloqueados = new ArrayList<>();
    private final List<String> dispositivosBloqueados = new ArrayList<>();
    private final Map<Integer, Pasajero> pasajeros = new LinkedHashMap<>();
    private final Map<Integer, String[]> operadores = new HashMap<>();
    private final Map<Integer, String[]> vehiculos = new HashMap<>();
    private final List<String[]> anuncios = new ArrayList<>();
    private final Map<Integer, Servicio> servicios = new HashMap<>();
    private final List<String> bitacora = new ArrayList<>();
    private int siguientePasajero = 1;
    private int siguienteServicio = 1;

    public static class Pasajero {
        public int id;
        public String email, contrasena, nombre, apellidos, telefono, fechahora;
    }

    public static class Servicio {
        public int id, idPasajero, idOperador, idVehiculo, idTipoVehiculo, idTipoServicio;
        public String direccion, numero, colonia, referencia, destino, mac, estado = "abierto", motivoCancelacion;
        public double latitud, longitud;
        public String costo = "$ 0.00";
        public int[] encuesta;
        public String comentario;
    }

    /** Starts the one replacement of this process (once) and points Java's proxies at it. */
    public static synchronized ServidorPasajero iniciar() throws Exception {
        if (instancia == null) {
            instancia = new ServidorPasajero();
        }
        String puerto = String.valueOf(instancia.servidor.getLocalPort());
        for (String esquema : new String[]{"http", "https"}) {
            System.setProperty(esquema + ".proxyHost", "127.0.0.1");
            System.setProperty(esquema + ".proxyPort", puerto);
        }
        System.setProperty("http.nonProxyHosts", "");
        SSLContext.setDefault(instancia.ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(instancia.ssl.getSocketFactory());
        return instancia;
    }

    private ServidorPasajero() throws Exception {
        cargarDatos(new File(CARPETA + "datos.txt"));
        prepararCertificado();
        servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread aceptador = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = servidor.accept();
                    Thread atencion = new Thread(() -> atender(socket), "servicio-web");
                    atencion.setDaemon(true);
                    atencion.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "servicio-web-aceptador");
        aceptador.setDaemon(true);
        aceptador.start();
    }

    private void cargarDatos(File archivo) throws IOException {
        for (String linea : Files.readAllLines(archivo.toPath(), StandardCharsets.UTF_8)) {
            if (linea.trim().isEmpty() || linea.startsWith("#")) continue;
            String llave = linea.substring(0, linea.indexOf('='));
            String valor = linea.substring(linea.indexOf('=') + 1);
            String[] c = valor.split("\\|");
            switch (llave) {
                case "clave": clave = valor; break;
                case "mensajeBase": mensajesBase.add(valor); break;
                case "pasajeroBloqueado": pasajerosBloqueados.add(valor); break;
                case "dispositivoBloqueado": dispositivosBloqueados.add(valor.toLowerCase()); break;
                case "pasajero": crearPasajero(c[2], c[3], c[4], c[0], c[1]); break;
                case "operador": operadores.put(Integer.parseInt(c[0]), c); break;
                case "vehiculo": vehiculos.put(Integer.parseInt(c[0]), c); break;
                case "anuncio": anuncios.add(c); break;
                default: throw new IOException("Línea desconocida en " + archivo + ": " + linea);
            }
        }
    }

    // Certificado para maps.googleapis.com, hecho con keytool y de confianza en este proceso
    private void prepararCertificado() throws Exception {
        File almacen = File.createTempFile("servicio-web", ".p12");
        almacen.delete();
        almacen.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process proceso = new ProcessBuilder(keytool, "-genkeypair", "-alias", "servicio-web", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=maps.googleapis.com",
                "-ext", "SAN=dns:maps.googleapis.com", "-storetype", "PKCS12", "-keystore", almacen.getPath(),
                "-storepass", "servicio-web", "-keypass", "servicio-web").redirectErrorStream(true).start();
        byte[] salida = leerTodo(proceso.getInputStream());
        if (proceso.waitFor() != 0) {
            throw new IOException("keytool falló: " + new String(salida, StandardCharsets.UTF_8));
        }
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream(almacen)) {
            llaves.load(entrada, "servicio-web".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, "servicio-web".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(llaves);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    /* ******************************** Lo que juega el panel de control ******************************** */

    public synchronized void asignarOperador(int idServicio, int idOperador, int idVehiculo) {
        servicios.get(idServicio).idOperador = idOperador;
        servicios.get(idServicio).idVehiculo = idVehiculo;
    }

    public synchronized void ponerUbicacionOperador(int idOperador, double latitud, double longitud) {
        operadores.get(idOperador)[4] = String.valueOf(latitud);
        operadores.get(idOperador)[5] = String.valueOf(longitud);
    }

    /** The operator ended the service: the panel sets its fare. */
    public synchronized void ponerCosto(int idServicio, String costo) {
        servicios.get(idServicio).costo = costo;
        servicios.get(idServicio).estado = "finalizado";
    }

    /** The panel publishes an announcement, or changes the one with that id. */
    public synchronized void ponerAnuncio(String id, String fecha, String hora, String titulo, String contenido, String extension) {
        anuncios.removeIf(a -> a[0].equals(id));
        anuncios.add(new String[]{id, fecha, hora, titulo, contenido, extension});
    }

    /** Changes the key of the hash ha (the app's calls then answer -1) and gives the one it had. */
    public synchronized String ponerClave(String clave) {
        String anterior = this.clave;
        this.clave = clave;
        return anterior;
    }

    public synchronized Servicio servicio(int idServicio) {
        return servicios.get(idServicio);
    }

    /** What the replacement wrote to its log, one line each (new passwords go here, not by e-mail). */
    public synchronized List<String> bitacora() {
        return new ArrayList<>(bitacora);
    }

    /* ******************************** HTTP ******************************** */

    private void atender(Socket socket) {
        try (Socket s = socket) {
            String[] encabezado = leerEncabezado(s.getInputStream());
            if (encabezado == null) return;
            String[] solicitud = encabezado[0].split(" ");
            if (solicitud[0].equals("CONNECT")) {
                if (!solicitud[1].equals("maps.googleapis.com:443")) {
                    responder(s.getOutputStream(), 403, "text/plain", "Sin salida a " + solicitud[1]);
                    return;
                }
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                SSLSocket tunel = (SSLSocket) ssl.getSocketFactory().createSocket(s, "maps.googleapis.com", 443, true);
                tunel.setUseClientMode(false);
                String[] interno = leerEncabezado(tunel.getInputStream());
                if (interno != null) {
                    String ruta = interno[0].split(" ")[1];
                    // Only the Directions JSON path is served. Any other Google Maps API call
                    // through the tunnel, the XML form of Directions included, gets 404 where
                    // Google would answer it.
                    if (ruta.startsWith("/maps/api/directions/json")) {
                        responder(tunel.getOutputStream(), 200, "application/json", direcciones(parametros(ruta)));
                    } else {
                        responder(tunel.getOutputStream(), 404, "text/plain", "No encontrado");
                    }
                }
                tunel.close();
                return;
            }
            String url = solicitud[1];
            String sinEsquema = url.substring(url.indexOf("://") + 3);
            String host = sinEsquema.contains("/") ? sinEsquema.substring(0, sinEsquema.indexOf('/')) : sinEsquema;
            String ruta = sinEsquema.substring(host.length());
            if (!host.endsWith(".example")) {
                responder(s.getOutputStream(), 404, "text/plain", "Sin salida a " + host);
            } else if (ruta.startsWith("/control_panel_/")) {
                servirImagen(s.getOutputStream(), ruta);
            } else if (ruta.startsWith("/ws_pasajero/")) {
                String nombre = ruta.substring("/ws_pasajero/".length()).split("\\?")[0];
                String cuerpo = atenderWs(nombre, parametros(ruta));
                if (cuerpo == null) {
                    responder(s.getOutputStream(), 404, "text/plain", "No encontrado");
                } else {
                    responder(s.getOutputStream(), 200, "text/xml; charset=UTF-8", cuerpo);
                }
            } else {
                responder(s.getOutputStream(), 404, "text/plain", "No encontrado");
            }
        } catch (Exception e) {
            registrar("Error al atender: " + e);
        }
    }

    private static String[] leerEncabezado(InputStream entrada) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = entrada.read()) != -1) {
            bytes.write(b);
            if (bytes.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                return bytes.toString("ISO-8859-1").split("\r\n");
            }
        }
        return null;
    }

    private static Map<String, String> parametros(String ruta) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        if (!ruta.contains("?")) return parametros;
        for (String par : ruta.substring(ruta.indexOf('?') + 1).split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                parametros.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        return parametros;
    }

    private static void responder(OutputStream salida, int codigo, String tipo, Object cuerpo) throws IOException {
        byte[] datos = cuerpo instanceof byte[] ? (byte[]) cuerpo : String.valueOf(cuerpo).getBytes(StandardCharsets.UTF_8);
        String encabezado = "HTTP/1.1 " + codigo + (codigo == 200 ? " OK" : " Error") + "\r\nContent-Type: " + tipo
                + "\r\nContent-Length: " + datos.length + "\r\nConnection: close\r\n\r\n";
        salida.write(encabezado.getBytes(StandardCharsets.US_ASCII));
        salida.write(datos);
        salida.flush();
    }

    private void servirImagen(OutputStream salida, String ruta) throws IOException {
        String nombre = ruta.substring(ruta.lastIndexOf('/') + 1);
        File carpeta = new File(CARPETA + "imagenes");
        File archivo = new File(carpeta, nombre);
        if (!archivo.getCanonicalPath().startsWith(carpeta.getCanonicalPath() + File.separator) || !archivo.isFile()) {
            responder(salida, 404, "text/plain", "No encontrado");
            return;
        }
        responder(salida, 200, nombre.endsWith(".jpg") ? "image/jpeg" : "image/png", Files.readAllBytes(archivo.toPath()));
    }

    /* ******************************** El web service ******************************** */

    private synchronized String atenderWs(String nombre, Map<String, String> p) throws Exception {
        boolean hashValido = md5(clave + new SimpleDateFormat("yyyy-MM-dd").format(new Date())).equals(p.get("ha"));
        registrar(nombre + (hashValido ? "" : " (hash inválido)"));
        switch (nombre) {
            case "crear_cuenta.php": return crearCuenta(hashValido, p);
            case "ingresar.php": return ingresar(hashValido, p);
            case "recordar_contrasena.php": return recordarContrasena(hashValido, p);
            case "cambiar_contrasena.php": return cambiarContrasena(hashValido, p);
            case "servicio.php": return nuevoServicio(hashValido, p);
            case "cancelar_servicio.php": return cancelarServicio(hashValido, p);
            case "revisar_finalizar.php": return revisarFinalizar(hashValido, p);
            case "ubicacion_operador.php": return ubicacionOperador(hashValido, p);
            case "revisar_operador.php": return revisarOperador(hashValido, p);
            case "anuncios.php": return anuncios(hashValido, p);
            case "encuesta.php": return encuesta(hashValido, p);
            default: return null;
        }
    }

    private String crearCuenta(boolean hashValido, Map<String, String> p) {
        if (!hashValido) return "<respuesta><pasajero idPasajero=\"-1\"/></respuesta>";
        Pasajero existente = porEmail(p.get("e"));
        // Con Facebook (sin contraseña) la cuenta del mismo id se vuelve a usar
        if (existente != null && p.get("c").isEmpty() && existente.contrasena.isEmpty()) {
            return respuestaPasajero(existente);
        }
        if (existente != null) return "<respuesta><pasajero idPasajero=\"0\"/></respuesta>";
        return respuestaPasajero(crearPasajero(p.get("n"), p.get("a"), p.get("t"), p.get("e"), p.get("c")));
    }

    private String ingresar(boolean hashValido, Map<String, String> p) {
        if (!hashValido) return "<respuesta><pasajero idPasajero=\"-1\"/></respuesta>";
        Pasajero pasajero = porEmail(p.get("e"));
        if (pasajero == null || pasajero.contrasena.isEmpty() || !pasajero.contrasena.equals(p.get("c"))) {
            return "<respuesta><pasajero idPasajero=\"0\"/></respuesta>";
        }
        return respuestaPasajero(pasajero);
    }

    private String recordarContrasena(boolean hashValido, Map<String, String> p) {
        if (!hashValido) return "-1";
        Pasajero pasajero = porEmail(p.get("e"));
        if (pasajero == null) return "0";
        StringBuilder nueva = new StringBuilder();
        Random azar = new Random();
        for (int i = 0; i < 8; i++) nueva.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(azar.nextInt(31)));
        pasajero.contrasena = nueva.toString();
        registrar("Contraseña nueva para " + pasajero.email + ": " + pasajero.contrasena);
        return "1";
    }

    private String cambiarContrasena(boolean hashValido, Map<String, String> p) {
        if (!hashValido) return "-1";
        Pasajero pasajero = pasajeros.get(entero(p.get("i")));
        if (pasajero == null || !pasajero.contrasena.equals(p.get("c"))) return "0";
        pasajero.contrasena = p.get("n");
        return "1";
    }

    private String nuevoServicio(boolean hashValido, Map<String, String> p) {
        Pasajero pasajero = pasajeros.get(entero(p.get("idP")));
        int id;
        if (!hashValido || pasajero == null) {
            id = -1;
        } else if (pasajerosBloqueados.contains(pasajero.email)) {
            id = -2;
        } else if (dispositivosBloqueados.contains(String.valueOf(p.get("mac")).toLowerCase())) {
            id = -3;
        } else {
            Servicio servicio = new Servicio();
            servicio.id = id = siguienteServicio++;
            servicio.idPasajero = pasajero.id;
            servicio.direccion = p.get("dir");
            servicio.numero = p.get("num");
            servicio.colonia = p.get("col");
            servicio.referencia = p.get("ref");
            servicio.destino = p.get("des");
            servicio.latitud = Double.parseDouble(p.get("lat"));
            servicio.longitud = Double.parseDouble(p.get("lon"));
            servicio.idTipoVehiculo = entero(p.get("idTV"));
            servicio.idTipoServicio = entero(p.get("idTS"));
            servicio.mac = p.get("mac");
            servicios.put(id, servicio);
        }
        return "<respuesta><servicio idServicio=\"" + id + "\"/></respuesta>";
    }

    private String cancelarServicio(boolean hashValido, Map<String, String> p) {
        if (!hashValido) return "-1";
        Servicio servicio = servicios.get(entero(p.get("idS")));
        if (servicio == null || !servicio.estado.equals("abierto")) return "0";
        servicio.estado = "cancelado";
        servicio.motivoCancelacion = p.get("com");
        return "1";
    }

    private String revisarFinalizar(boolean hashValido, Map<String, String> p) {
        if (!hashValido) return "<respuesta><servicio exito=\"-1\" costo=\"\"/></respuesta>";
        Servicio servicio = servicios.get(entero(p.get("idS")));
        if (servicio == null) return "<respuesta><servicio exito=\"0\" costo=\"$ 0.00\"/></respuesta>";
        return "<respuesta><servicio exito=\"1\" costo=\"" + xml(servicio.costo) + "\"/></respuesta>";
    }

    private String ubicacionOperador(boolean hashValido, Map<String, String> p) {
        Servicio servicio = servicios.get(entero(p.get("idS")));
        if (!hashValido || servicio == null || !operadores.containsKey(servicio.idOperador)) return "-1";
        String[] operador = operadores.get(servicio.idOperador);
        return "<respuesta><localizacion latitud=\"" + operador[4] + "\" longitud=\"" + operador[5] + "\"/></respuesta>";
    }

    private String revisarOperador(boolean hashValido, Map<String, String> p) {
        String[] operador = operadores.get(entero(p.get("idO")));
        String[] vehiculo = vehiculos.get(entero(p.get("idV")));
        if (!hashValido || operador == null || vehiculo == null) {
            return "<respuesta><operador nombre=\"-1\"/></respuesta>";
        }
        return "<respuesta><operador nombre=\"" + xml(operador[1]) + "\" foto=\"" + xml(operador[2]) + "\" telefono=\""
                + xml(operador[3]) + "\"/><vehiculo vehiculo=\"" + xml(vehiculo[1]) + "\" placas=\"" + xml(vehiculo[2])
                + "\" foto=\"" + xml(vehiculo[3]) + "\"/></respuesta>";
    }

    private String anuncios(boolean hashValido, Map<String, String> p) {
        if (!hashValido) return "<respuesta><exito valor=\"-1\"/></respuesta>";
        StringBuilder filas = new StringBuilder();
        int cuantos = 0;
        for (String[] a : anuncios) {
            if ((a[1] + " " + a[2]).compareTo(String.valueOf(p.get("fecha"))) > 0) {
                cuantos++;
                filas.append("<anuncio idAnuncio=\"").append(a[0]).append("\" fecha=\"").append(a[1]).append("\" hora=\"")
                        .append(a[2]).append("\" titulo=\"").append(xml(a[3])).append("\" contenido=\"").append(xml(a[4]))
                        .append("\" extension=\"").append(a[5]).append("\"/>");
            }
        }
        return "<respuesta><exito valor=\"" + cuantos + "\"/>" + filas + "</respuesta>";
    }

    private String encuesta(boolean hashValido, Map<String, String> p) {
        Servicio servicio = servicios.get(entero(p.get("idS")));
        if (!hashValido || servicio == null) return "-1";
        servicio.encuesta = new int[]{entero(p.get("t")), entero(p.get("c")), entero(p.get("v"))};
        servicio.comentario = p.get("m");
        return "1";
    }

    /* ******************************** Google Directions ******************************** */

    // Cada tramo, entre puntos seguidos de origin, waypoints y destination: distancia por círculo
    // máximo y tiempo a velocidad de ciudad
    private static String direcciones(Map<String, String> p) {
        // Each point is read only as "latitude,longitude". Google Directions also accepts an
        // address or place name as origin or destination. Here such a point, or one left out,
        // throws in distancia. The client then gets no reply at all, not a status such as
        // NOT_FOUND or INVALID_REQUEST.
        List<String> puntos = new ArrayList<>();
        puntos.add(p.get("origin"));
        // Waypoints are visited in the order given. The optimize:true flag and via: prefixes that
        // Google accepts are not understood here, and they make the number parsing fail.
        if (p.containsKey("waypoints")) {
            for (String punto : p.get("waypoints").split("\\|")) puntos.add(punto);
        }
        puntos.add(p.get("destination"));
        StringBuilder tramos = new StringBuilder();
        for (int i = 0; i + 1 < puntos.size(); i++) {
            // Google follows the street network, so its distances are usually longer than these
            // straight-line ones. Mode, avoid, departure_time and the other request parameters are
            // ignored here.
            long metros = Math.round(distancia(puntos.get(i), puntos.get(i + 1)));
            // Time comes from the fixed 30 km/h in VELOCIDAD_CIUDAD, with no traffic. A 5000 m leg
            // always takes 600 s, with the text "10 min". Google's times depend on the route and,
            // when asked, on traffic.
            long segundos = Math.round(metros / VELOCIDAD_CIUDAD);
            tramos.append(i == 0 ? "" : ",").append("{\"distance\":{\"value\":").append(metros).append(",\"text\":\"")
                    .append(String.format("%.1f km", metros / 1000.0)).append("\"},\"duration\":{\"value\":").append(segundos)
                    .append(",\"text\":\"").append(segundos / 60).append(" min\"}}");
        }
        // The reply is always status OK with one route holding only legs. The key parameter is
        // never checked, and none of Google's steps, polyline, bounds, addresses or
        // geocoded_waypoints are given. Without an API key, Google answers REQUEST_DENIED.
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[" + tramos + "]}]}";
    }

    private static double distancia(String de, String a) {
        double lat1 = Math.toRadians(Double.parseDouble(de.split(",")[0]));
        double lat2 = Math.toRadians(Double.parseDouble(a.split(",")[0]));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(a.split(",")[1]) - Double.parseDouble(de.split(",")[1]));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /* ******************************** Apoyo ******************************** */

    public synchronized Pasajero crearPasajero(String nombre, String apellidos, String telefono, String email, String contrasena) {
        Pasajero pasajero = new Pasajero();
        pasajero.id = siguientePasajero++;
        pasajero.nombre = nombre;
        pasajero.apellidos = apellidos;
        pasajero.telefono = telefono;
        pasajero.email = email;
        pasajero.contrasena = contrasena;
        pasajero.fechahora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        pasajeros.put(pasajero.id, pasajero);
        return pasajero;
    }

    private Pasajero porEmail(String email) {
        for (Pasajero pasajero : pasajeros.values()) {
            if (pasajero.email.equalsIgnoreCase(String.valueOf(email))) return pasajero;
        }
        return null;
    }

    private String respuestaPasajero(Pasajero pasajero) {
        StringBuilder respuesta = new StringBuilder("<respuesta><pasajero idPasajero=\"" + pasajero.id + "\" nombre=\""
                + xml(pasajero.nombre) + "\" apellidos=\"" + xml(pasajero.apellidos) + "\" email=\"" + xml(pasajero.email)
                + "\" telefono=\"" + xml(pasajero.telefono) + "\" fechahora=\"" + pasajero.fechahora + "\"/>");
        for (String mensaje : mensajesBase) {
            respuesta.append("<mensajesBase mensajeBase=\"").append(xml(mensaje)).append("\"/>");
        }
        return respuesta.append("</respuesta>").toString();
    }

    private synchronized void registrar(String linea) {
        bitacora.add(linea);
        System.out.println("[servicio-web] " + linea);
    }

    private static int entero(String valor) {
        try {
            return Integer.parseInt(valor);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String xml(String texto) {
        return String.valueOf(texto).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(String texto) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b));
        }
        return hash.toString();
    }

    private static byte[] leerTodo(InputStream entrada) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] bufer = new byte[4096];
        for (int n; (n = entrada.read(bufer)) != -1; ) bytes.write(bufer, 0, n);
        return bytes.toByteArray();
    }
}
