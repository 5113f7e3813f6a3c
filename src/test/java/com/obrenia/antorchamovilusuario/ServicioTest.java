/*
 * Robolectric tests of what follows a request: operator assignment, messages, the call, arrival
 * and boarding, the final cost and survey, recovery after reopening the app, and the
 * ReceptorServicio alarm. The operator's side is played in two ways: by setting server data
 * through servidor, and by editing the service's DynamoDB item through operador(). The app notices
 * those changes only after esperar advances the main looper. The fields aplicacion and id are set
 * by pedido() and read by operador, mensajes and filaDelHistorial, so each test starts with pedido
 * or a helper that calls it.
 */
package com.obrenia.antorchamovilusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import servicioweb.ServidorPasajero;

/** J8 y J10 a J16: con un operador, de la asignación a la encuesta, y el servicio recuperado. */
public class ServicioTest extends PruebaApp {
    /**
     * Reads, saves, queries and deletes the app's DynamoDB items for services and messages,
     * standing in for the operator's app.
     */
    private final DynamoDBMapper mapper = new DynamoDBMapper(new AmazonDynamoDBClient(null));
    private Aplicacion aplicacion;
    private int id;

    /**
     * Advances the main looper's clock by that many seconds, running the app's due timers without
     * real waiting.
     */
    private static void esperar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    /** La app del operador cambia el item del servicio. */
    private void operador(Consumer<AWSServicio> cambio) {
        // Loads the current item, applies the change and saves it back, so the attributes the app
        // wrote keep their values.
        AWSServicio item = mapper.load(AWSServicio.class, id);
        cambio.accept(item);
        mapper.save(item);
    }

    private void pedido() throws Exception {
        // Sets both shared fields. A second call in the same test starts a new passenger and a new
        // service, replacing the previous id.
        aplicacion = pasajeroUbicado();
        id = pedirServicio(aplicacion);
    }

    /** Pide un servicio y el operador 1, con el vehículo 1, lo toma a unas cuadras. */
    private void conOperador() throws Exception {
        pedido();
        // The server assigns operator 1 with vehicle 1 and places the operator at 19.0523, 0.009
        // degrees north of the passenger's 19.0433. The item gets the same ids, and 5 s lets the
        // app pick up the assignment.
        servidor.asignarOperador(id, 1, 1);
        servidor.ponerUbicacionOperador(1, 19.0523, -98.1981);
        operador(s -> {
            s.setIdOperador(1);
            s.setIdVehiculo(1);
        });
        esperar(5);
    }

    private List<AWSMensaje> mensajes(int direccion) {
        AWSMensaje llave = new AWSMensaje();
        llave.setIdServicio(id);
        // Queries the idServicio-direccion index for this service's messages whose direccion
        // equals the argument. The tests use 1 for the passenger's messages and 0 for the
        // operator's.
        return mapper.query(AWSMensaje.class, new DynamoDBQueryExpression<AWSMensaje>().withHashKeyValues(llave)
                .withIndexName("idServicio-direccion-index").withRangeKeyCondition("direccion", new Condition()
                        .withComparisonOperator(ComparisonOperator.EQ.toString())
                        .withAttributeValueList(new AttributeValue().withN(String.valueOf(direccion)))));
    }

    /**
     * Reads a TextView's text by view id. PruebaApp.texto(int) instead reads a string resource.
     */
    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    @Test
    public void operadorAsignado() throws Exception {
        conOperador();
        View asignado = dialogo();
        assertEquals("Juan Pérez", texto(asignado, R.id.nombre));
        assertEquals("Nissan Tsuru blanco", texto(asignado, R.id.vehiculo));
        assertEquals("TXA-1234", texto(asignado, R.id.placas));
        // 1 km al norte, a 30 km/h
        assertEquals("1 Km\n2 min(Aprox.)", texto(asignado, R.id.tiempo));
        assertNotNull(((ImageView) asignado.findViewById(R.id.operadorImagen)).getDrawable());
        assertNotNull(((ImageView) asignado.findViewById(R.id.vehiculoImagen)).getDrawable());
        // The operator and vehicle pictures are stored in the app's private operadores and
        // vehiculos directories, named by their ids.
        ContextWrapper cw = new ContextWrapper(app);
        assertTrue(new File(cw.getDir("operadores", Context.MODE_PRIVATE), "operador1.png").length() > 0);
        assertTrue(new File(cw.getDir("vehiculos", Context.MODE_PRIVATE), "vehiculo1.png").length() > 0);
        // Once assigned, the main screen replaces contenedorBotones with contenedorBotonesServicio
        // and puts the operator's name on botonServicio.
        Button botonServicio = aplicacion.findViewById(R.id.botonServicio);
        assertEquals(View.VISIBLE, botonServicio.getVisibility());
        assertEquals("Juan Pérez", botonServicio.getText().toString());
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotonesServicio).getVisibility());
        assertEquals(View.GONE, aplicacion.findViewById(R.id.contenedorBotones).getVisibility());
    }

    @Test
    public void mensajes() throws Exception {
        conOperador();
        pulsar(aplicacion.getWindow().getDecorView(), R.string.aplicacion_opciones);
        pulsar(dialogo(), R.string.servicio_mensaje);
        ListView base = dialogo().findViewById(R.id.registros);
        // The quick-message list offers four rows. Row 0 and then row 2 are sent, and they come
        // back from the index in send order.
        assertEquals(4, base.getAdapter().getCount());
        shadowOf(base).performItemClick(0);
        assertEquals(texto(R.string.servicio_mensaje_enviado), ultimoToast());
        // Waits 1.1 s of real time, not looper time, between the two sends, and both are then
        // found stored as separate items.
        Thread.sleep(1100);
        pulsar(aplicacion.getWindow().getDecorView(), R.string.aplicacion_opciones);
        pulsar(dialogo(), R.string.servicio_mensaje);
        shadowOf((ListView) dialogo().findViewById(R.id.registros)).performItemClick(2);
        List<AWSMensaje> enviados = mensajes(1);
        assertEquals(2, enviados.size());
        assertEquals("Ya voy saliendo", enviados.get(0).getMensaje());
        assertEquals("¿Cuánto tiempo falta?", enviados.get(1).getMensaje());

        AWSMensaje delOperador = new AWSMensaje();
        // A message from the operator, direccion 0. After 10 s the app shows it in a dialog, and
        // once that dialog is closed no direccion-0 item remains.
        delOperador.setIdFechahora(20261217120000d);
        delOperador.setIdServicio(id);
        delOperador.setDireccion(0);
        delOperador.setMensaje("Estoy afuera, en un Tsuru blanco");
        mapper.save(delOperador);
        esperar(10);
        View mostrado = dialogo();
        assertEquals("Estoy afuera, en un Tsuru blanco", texto(mostrado, R.id.mensaje));
        pulsar(mostrado, R.string.cerrar);
        assertTrue(mensajes(0).isEmpty());
    }

    @Test
    public void llamarAlOperador() throws Exception {
        conOperador();
        pulsar(aplicacion.getWindow().getDecorView(), R.string.aplicacion_opciones);
        pulsar(dialogo(), R.string.servicio_llamar);
        // Calling opens the dialer with the operator's number, not a direct call.
        Intent llamada = shadowOf(aplicacion).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:2225550101", llamada.getData().toString());
    }

    @Test
    public void llegadaYAbordaje() throws Exception {
        conOperador();
        // llegada = 1 brings up the en-route buttons and the arrival dialog. Choosing to board
        // writes abordado = 1 into the item.
        operador(s -> s.setLlegada(1));
        esperar(10);
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotonesEnRuta).getVisibility());
        assertTrue(muestra(dialogo(), R.string.servicio_llegada));
        pulsar(dialogo(), R.string.servicio_llegada_abordar);
        assertEquals(1, mapper.load(AWSServicio.class, id).getAbordado());
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotonesEnRuta).getVisibility());

        // Ahora el operador marca el abordaje él mismo
        conOperador();
        operador(s -> s.setLlegada(1));
        esperar(10);
        operador(s -> s.setAbordado(1));
        esperar(5);
        assertTrue(muestra(dialogo(), R.string.servicio_abordado));
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotonesEnRuta).getVisibility());
    }

    private Cursor filaDelHistorial() {
        // Asserts that the local row exists and returns the cursor already positioned on it. The
        // caller reads estatus and costo, then closes it.
        Cursor rs = new Helper(app).getReadableDatabase().rawQuery(
                "select estatus, costo from servicios where idServicio = ?", new String[]{String.valueOf(id)});
        assertTrue(rs.moveToFirst());
        return rs;
    }

    /** Lleva el servicio hasta el abordaje y el operador lo termina con ese costo. */
    private void terminado(String costo) throws Exception {
        // The end of a service is the server's cost plus deletion of the DynamoDB item. After 10 s
        // the app shows the cost dialog.
        conOperador();
        operador(s -> s.setLlegada(1));
        esperar(10);
        pulsar(dialogo(), R.string.servicio_llegada_abordar);
        servidor.ponerCosto(id, costo);
        mapper.delete(mapper.load(AWSServicio.class, id));
        esperar(10);
    }

    @Test
    public void finalizar() throws Exception {
        terminado("$ 85.50");
        View costo = dialogo();
        assertEquals("$ 85.50", texto(costo, R.id.costo));
        pulsar(costo, R.string.cerrar);
        Cursor fila = filaDelHistorial();
        assertEquals("Finalizado", fila.getString(0));
        assertEquals("$ 85.50", fila.getString(1));
        fila.close();
        // Closing the cost dialog opens Encuesta with Valores.idServicioEncuesta set to this id
        // and restores the main buttons. Skipping the survey finishes it, and a new request works.
        Encuesta encuesta = siguiente(aplicacion, Encuesta.class);
        assertEquals(id, Valores.idServicioEncuesta);
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotones).getVisibility());
        encuesta.findViewById(R.id.botonOmitir).performClick();
        assertTrue(encuesta.isFinishing());
        otroServicioNormal(aplicacion);
    }

    @Test
    public void encuesta() throws Exception {
        pedido();
        // Encuesta takes its service from Valores.idServicioEncuesta, so the id is set before the
        // activity is built.
        Valores.idServicioEncuesta = id;
        Encuesta encuesta = Robolectric.buildActivity(Encuesta.class).setup().get();
        encuesta.findViewById(R.id.botonEnviar).performClick();
        assertEquals(texto(R.string.encuesta_tarifa_error), ultimoToast());
        encuesta.findViewById(R.id.botonTarifaDos).performClick();
        encuesta.findViewById(R.id.botonEnviar).performClick();
        assertEquals(texto(R.string.encuesta_conductor_error), ultimoToast());
        encuesta.findViewById(R.id.botonConductorTres).performClick();
        encuesta.findViewById(R.id.botonEnviar).performClick();
        assertEquals(texto(R.string.encuesta_vehiculo_error), ultimoToast());
        // Un envío rechazado no califica el vehículo por su cuenta
        encuesta.findViewById(R.id.botonEnviar).performClick();
        assertEquals(texto(R.string.encuesta_vehiculo_error), ultimoToast());
        assertFalse(encuesta.isFinishing());
        encuesta.findViewById(R.id.botonVehiculoUno).performClick();
        ((TextView) encuesta.findViewById(R.id.comentario)).setText("Muy amable");
        sinRed();
        encuesta.findViewById(R.id.botonEnviar).performClick();
        // A failed send shows encuesta_enviar_error and keeps the activity open, so the same
        // answers can be sent again once the network is back.
        assertEquals(texto(R.string.encuesta_enviar_error), ultimoToast());
        assertFalse(encuesta.isFinishing());
        ServidorPasajero.iniciar();
        encuesta.findViewById(R.id.botonEnviar).performClick();
        assertEquals(texto(R.string.encuesta_enviar_ok), ultimoToast());
        assertTrue(encuesta.isFinishing());
        // The ratings reach the server in the order tarifa, conductor, vehículo: Dos, Tres, Uno
        // gives [2, 3, 1].
        assertEquals("[2, 3, 1]", java.util.Arrays.toString(servidor.servicio(id).encuesta));
        assertEquals("Muy amable", servidor.servicio(id).comentario);
    }

    /** Cierra la app (como al salir de ella) y la vuelve a abrir desde SplashScreen. */
    private Aplicacion reabrir() throws Exception {
        // Destroys the activity last built by siguiente, then goes through SplashScreen, which
        // must open Aplicacion. Whatever the app stored is all it has to resume from.
        controlador.pause().stop().destroy();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Aplicacion reabierta = siguiente(splash, Aplicacion.class);
        vaciarHilo();
        return reabierta;
    }

    @Test
    public void recuperarServicio() throws Exception {
        pedido();
        esperar(10);
        // After reopening, the id is restored and the stopwatch counts from the request, not from
        // the reopening: 10 s before plus 5 s after gives 00:15.
        aplicacion = reabrir();
        assertEquals(id, Valores.idServicio);
        esperar(5);
        assertEquals("00:15", texto(dialogo(), R.id.cronometro));

        conOperador();
        aplicacion = reabrir();
        assertEquals("Juan Pérez", ((Button) aplicacion.findViewById(R.id.botonServicio)).getText().toString());
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotonesServicio).getVisibility());

        operador(s -> s.setLlegada(1));
        aplicacion = reabrir();
        assertTrue(muestra(dialogo(), R.string.servicio_llegada));
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotonesEnRuta).getVisibility());

        operador(s -> s.setAbordado(1));
        aplicacion = reabrir();
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotonesEnRuta).getVisibility());

        // The service ends while the app is closed, and reopening goes straight to the cost dialog
        // with "$ 40.00".
        servidor.ponerCosto(id, "$ 40.00");
        mapper.delete(mapper.load(AWSServicio.class, id));
        aplicacion = reabrir();
        assertEquals("$ 40.00", texto(dialogo(), R.id.costo));
    }

    /** Dispara la alarma de ReceptorServicio y da la actividad que abrió, si abrió alguna. */
    private Intent alarmaDelServicio() {
        // Finds the scheduled alarm whose PendingIntent names ReceptorServicio. Returns the
        // activity the receiver started, or null if it started none. Fails if no such alarm
        // exists.
        AlarmManager alarmas = (AlarmManager) app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarma : shadowOf(alarmas).getScheduledAlarms()) {
            if (alarma.operation != null && ReceptorServicio.class.getName()
                    .equals(shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName())) {
                // El sistema crea el receptor que nombra la alarma y le entrega su intent
                Intent intento = shadowOf(alarma.operation).getSavedIntent();
                ReceptorServicio receptor = new ReceptorServicio();
                // Builds a PendingResult with result code 0, no data or extras and not ordered, so
                // the receiver can finish it when its work ends.
                BroadcastReceiver.PendingResult entrega = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                        ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                        ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false));
                receptor.setPendingResult(entrega);
                try {
                    receptor.onReceive(app, intento);
                } finally {
                    vaciarHilo();
                }
                // La entrega termina cuando termina la consulta, no antes
                assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(entrega)).getFuture().isDone());
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("No hay alarma de ReceptorServicio");
    }

    @Test
    public void vigilanteDelServicio() throws Exception {
        pedido();
        // After the request and with the activity paused and stopped, firing the alarm with no
        // change opens nothing. Once the item shows an operator, firing it opens Aplicacion.
        esperar(5);
        controlador.pause().stop();
        assertNull(alarmaDelServicio());
        operador(s -> {
            s.setIdOperador(1);
            s.setIdVehiculo(1);
        });
        assertEquals(Aplicacion.class.getName(), alarmaDelServicio().getComponent().getClassName());

        // Con el operador en camino y la app cerrada: avisa cuando llega, y cuando el servicio ya no está
        conOperador();
        controlador.pause().stop();
        // With the operator already known, an alarm with no new change opens nothing. Arrival
        // opens Aplicacion, and so does deletion of the item.
        assertNull(alarmaDelServicio());
        operador(s -> s.setLlegada(1));
        assertEquals(Aplicacion.class.getName(), alarmaDelServicio().getComponent().getClassName());
        mapper.delete(mapper.load(AWSServicio.class, id));
        assertEquals(Aplicacion.class.getName(), alarmaDelServicio().getComponent().getClassName());
    }
}
