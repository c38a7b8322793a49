package app.analysis;

import recycler.RecyclerAdapter;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class PaletteAdapter extends RecyclerAdapter
{
    public List items;
    public Pattern pattern;
    public String filter;

    public ArrayList<Integer> colors;
    public ArrayList<Integer> selectedColors;

    /**
     * Appends 21 fixed colors in this order, and each color's list index follows that order.
     * colors must already be non-null. Calling this twice adds duplicates. parseColor throws
     * IllegalArgumentException on a malformed string.
     */
    public final void addDefaultColors()
    {
        colors.add(Color.parseColor("#91ab01")); // Folha Verde
        colors.add(Color.parseColor("#ffa97a")); // Naranxa clarita
        colors.add(Color.parseColor("#6bcbef")); // Azul celeste
        colors.add(Color.parseColor("#e542a3"));
        colors.add(Color.parseColor("#35cd96"));
        colors.add(Color.parseColor("#8393ca")); // Azul suave
        colors.add(Color.parseColor("#1f7aec")); // Azul
        colors.add(Color.parseColor("#dfb610")); // Amarelo
        colors.add(Color.parseColor("#029d00")); // Verde
        colors.add(Color.parseColor("#8b7add")); // Lila
        colors.add(Color.parseColor("#fe7c7f")); // Rosa
        colors.add(Color.parseColor("#ba33dc")); // Púrpura
        colors.add(Color.parseColor("#59d368")); // Verde claro
        colors.add(Color.parseColor("#b04632")); // Taronxa queimada
        colors.add(Color.parseColor("#fd85d4")); // Rosa malva
        colors.add(Color.parseColor("#FF0000")); // Vermello puro
        colors.add(Color.parseColor("#ff8f2c")); // Naranxa
        colors.add(Color.parseColor("#3bdec3")); // Azul acua
        colors.add(Color.parseColor("#c90379")); // Ciclamen
        colors.add(Color.parseColor("#ef4b4f")); // Vermello
        colors.add(Color.parseColor("#b4876e")); // Carne queimada
    }
}
