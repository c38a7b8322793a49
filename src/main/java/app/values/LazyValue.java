package app.values;

import kotlin.jvm.functions.Function0;

import internal.Preconditions;

import java.io.Serializable;

/**
 * Valor perezoso: se calcula con su inicializador la primera vez que se pide, de forma sincronizada.
 */
public final class LazyValue implements Serializable {
    /** Inicializador del valor; se libera una vez calculado. */
    public Function0 iniciador;

    /** La variable que almacena el valor encapsulado para la clase LazyValue. */
    public volatile Object valor;

    /** Objeto sobre el que se sincroniza la inicialización. */
    public final Object bloqueo;

    /** Constructor de la clase LazyValue. */
    public LazyValue(Function0 iniciador) {
        this.iniciador = iniciador;
        this.valor = UninitializedValue.INSTANCE;
        this.bloqueo = this;
    }

    /** Método getter del valor. */
    public final Object getValue() {
        // The volatile read lets an initialized value return without taking the lock.
        Object valor1 = this.valor;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        if (valor1 != uninitialized) {
            return valor1;
        }
        synchronized (bloqueo) {
            valor1 = this.valor;
            // This check repeats under the lock, so a caller that lost the race reuses the stored
            // value. If invoke() throws, valor keeps the sentinel and the initializer is kept, so the
            // next call retries.
            if (valor1 == uninitialized) {
                Function0 iniciador = this.iniciador;
                Preconditions.checkNotNull(iniciador);
                valor1 = iniciador.invoke();
                this.valor = valor1;
                // Once valor holds a result, the initializer is never read again, so dropping it
                // releases whatever it references.
                this.iniciador = null;
            }
            return valor1;
        }
    }

    /**
     * Devuelve el valor si ya fue inicializado, o el texto "Lazy value not initialized yet." en caso contrario.
     */
    @Override
    public final String toString() {
        // The sentinel is checked first, so toString never triggers initialization.
        return this.valor != UninitializedValue.INSTANCE? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
