/*
 * Shows an exported chat text file, read from a content Uri passed in the launching Intent, as a
 * scrolling list of messages with search navigation. onCreate reads the file line by line and
 * starts a new message at each line holding " - " followed later by ": "; other lines are added to
 * the current message. When the Intent asks to filter, only messages that contain the search text
 * are kept. Each kept message goes into messages as a StringHolder and, lowercased, into
 * searchableText, which showMatchCount scans to count hits. navigateSearch scrolls forward or
 * backward from the top visible item, wrapping around the list, using the static searchQuery and
 * lastMatchPosition between calls.
 */
package com.melnotia.android.selmemex;

import html.HtmlUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotia.android.selmemex.experimentos.views.FastScrollRecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import app.analysis.PaletteAdapter;
import app.analysis.SearchClickListener;
import app.analysis.SearchQueryListener;
import app.analysis.StringHolder;

/**
 * Actividad para ver el chat exportado
 *
 */
public class FastChatViewerActivity extends AppCompatActivity
{
    /**
     * Static, so it outlives one instance; onCreate clears it, and navigateSearch stores the
     * trimmed, lowercased query here.
     */
    public static String searchQuery = "";
    public PaletteAdapter chatAdapter;
    public RecyclerView chatList;
    public TextView nameView;
    public TextView filterView;
    public ArrayList messages;
    public SearchView searchView;
    public String chatName = "";
    public String searchText = "";
    public Uri chatUri = null;
    /**
     * Kept messages are appended lowercased with no separator between them, so showMatchCount
     * counts over one continuous text.
     */
    public final StringBuilder searchableText = new StringBuilder("");
    public String lastSearch = "";
    SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
    /**
     * Decided from the first line alone, then applied to every line read.
     */
    public boolean bracketFormat = false;

    /**
     * Stays -1 until the first forward or backward search sets it from the top visible item.
     */
    public int lastMatchPosition = -1;

    /**
     * Counts overlapping hits, because each next search starts one character after the last hit:
     * "aa" in "aaa" gives 2. An empty query matches at every index, giving one hit per character.
     */
    public final void showMatchCount(String s) {
        String searched = s.trim().toLowerCase();
        int lastMatchingPosition = searchableText.indexOf(searched, 0);
        int totalMatches = 0;
        for(int i = 0; i < searchableText.length() && lastMatchingPosition != -1; i = lastMatchingPosition + 1){
            lastMatchingPosition = searchableText.indexOf(searched, i);
            if(lastMatchingPosition != -1){
                totalMatches++;
            }else{
                break;
            }
        }

        // With hits the toast shows the query, the searchInChat text, the count and the matches
        // text; with none it shows noMatches followed by the query.
        Toast.makeText(this, totalMatches > 0 ? s.concat(" ").concat(this.getResources().getString(R.string.searchInChat)).concat(" ").concat(String.valueOf(totalMatches)).concat(" ").concat(this.getResources().getString(R.string.matches)) : this.getResources().getString(R.string.noMatches).concat(" ").concat(s), Toast.LENGTH_SHORT).show();
    }
    public final void navigateSearch(String s, boolean firstRound, boolean searched){//Desplaza la lista hasta el siguiente (o anterior) mensaje que contiene el texto buscado.
        String searchedText = s.trim().toLowerCase();
        if(!searchedText.equals(searchQuery)){
            searchQuery = searchedText;
        }
        // searched with firstRound scans forward, searched without it scans backward, and searched
        // false only updates searchQuery and refreshes the adapter.
        if(searched && firstRound){
            if(!"".equals(searchQuery)){
                LinearLayoutManager layoutManager = (LinearLayoutManager) this.chatList.getLayoutManager();
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // When the last message is fully visible, the forward scan below restarts at
                // position 0 instead of going past the end.
                boolean isOnBottom = lastCompletelyVisibleItemPosition >= messages.size() -1;
                layoutManager = (LinearLayoutManager) this.chatList.getLayoutManager();
                int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                if(topVisible == -1){
                    layoutManager = (LinearLayoutManager) this.chatList.getLayoutManager();
                    topVisible = layoutManager.findFirstVisibleItemPosition();
                }
                // If the top item equals the previous value, it steps one further: top 5 with
                // previous 5 gives 6, and the scan starts at 7; top 5 with previous 3 starts the
                // scan at 6.
                lastMatchPosition = (topVisible == lastMatchPosition) ? ++topVisible : topVisible;
                // Checks size minus one positions, wrapping with the line below: size 10 and start
                // value 6 visit 7, 8, 9, then 0 to 5.
                for(int i = lastMatchPosition + 1; i < (messages.size() + lastMatchPosition); i++){
                    if(isOnBottom){
                        isOnBottom = false;
                        // Restarts the scan at position 0 on the first pass only.
                        i = 0;
                    }
                    int position = (i >= messages.size()) ? i - messages.size() : i;
                    if(((StringHolder)messages.get(position)).value.toLowerCase().contains(searchQuery)){
                        //Desplaza la lista al mensaje encontrado.
                        layoutManager = (LinearLayoutManager) this.chatList.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(position, 0);
                        break;
                    }
                }
            }

        }else if(searched && !firstRound) {
            if(!"".equals(searchQuery)){
                LinearLayoutManager layoutManager = (LinearLayoutManager) this.chatList.getLayoutManager();
                int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                if(topVisible == -1){
                    layoutManager = (LinearLayoutManager) this.chatList.getLayoutManager();
                    topVisible = layoutManager.findFirstVisibleItemPosition();
                }
                // Mirror of the forward step: top 5 with previous 5 gives 4, and the scan starts
                // at 3.
                lastMatchPosition = (topVisible == lastMatchPosition) ? --topVisible : topVisible;
                // Size 10 and start value 4 visit 3 down to 0, then 9 down to 5.
                for(int i = lastMatchPosition - 1; i > (lastMatchPosition - messages.size()); i--){
                    int position = (i < 0) ? messages.size() + i : i;
                    if(((StringHolder)messages.get(position)).value.toLowerCase().contains(searchQuery)){
                        //Desplaza la lista al mensaje encontrado.
                        layoutManager = (LinearLayoutManager) this.chatList.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(position, 0);
                        break;
                    }
                }
            }
        }
        if(searched && searchQuery.equals("")) {
            Toast.makeText(this, this.getResources().getString(R.string.empty_search_warning), Toast.LENGTH_SHORT).show();
        }
        // The count toast appears only when the query changes, so repeated next or previous
        // presses don't show it again.
        if(searched && !searchQuery.equals("") && !searchQuery.equals(lastSearch)) {
            lastSearch = searchQuery;
            showMatchCount(lastSearch);
        }
        // Rebinds every row after each call, whether or not the list scrolled.
        this.chatAdapter.notifyDataSetChanged();
    }

    /**
     * Método lanzado al crear la actividad
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resets the fields and the static query so that nothing from an earlier instance carries
        // over.
        this.chatName = "";
        this.searchText = "";
        this.chatUri = null;
        searchQuery = "";
        this.lastSearch = "";
        setContentView(R.layout.file_viewer);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        Button previousButton = ((Button) this.findViewById(R.id.previousButton));
        previousButton.setOnClickListener(new SearchClickListener(this, 0));

        Button nextButton = ((Button) this.findViewById(R.id.nextButton));
        nextButton.setOnClickListener(new SearchClickListener(this, 1));

        this.searchView = (SearchView)this.findViewById(R.id.fileViewerSearch);
        this.searchView.setQueryHint(this.getResources().getString(R.string.hint_search) + "...");
        this.searchView.setOnQueryTextListener(new SearchQueryListener(this));
        this.nameView = (TextView)this.findViewById(R.id.chatName);
        this.filterView = (TextView)this.findViewById(R.id.searchingText);
        this.chatList = (RecyclerView)findViewById(R.id.chatList);

        this.chatList.setHasFixedSize(true);
        Intent intent = this.getIntent();
        this.chatUri = (Uri)intent.getParcelableExtra("uri");
        this.messages = new ArrayList();
        if(chatUri != null)
        {
            // Without a chatName extra, the name is the text after the last "%2F" in the Uri; if
            // there is none, lastIndexOf gives -1, so the name starts at index 2.
            this.chatName = intent.getStringExtra("chatName") != null ? intent.getStringExtra("chatName") : chatUri.toString().substring(chatUri.toString().lastIndexOf("%2F") + 3);
            this.nameView.setText(chatName);
            this.searchText = (intent.getStringExtra("search") != null) ? intent.getStringExtra("search").trim() : "";
            String filterResult;
            boolean buscar = false;
            // The && is evaluated before the assignment, so buscar is true only when the filter
            // extra is set and the search text is not blank.
            if(buscar = intent.getBooleanExtra("filter", false) && !"".equals(this.searchText))
            {
                int filterType = intent.getIntExtra("filterBy", 1);
                // filterBy 1, 2 and 3 choose a label; any other value leaves it empty.
                filterResult = (filterType == 1) ? this.getResources().getString(R.string.all) : (filterType == 2) ? this.getResources().getString(R.string.outcoming) : (filterType == 3) ? this.getResources().getString(R.string.incoming) : "";
                this.filterView.setText(HtmlUtils.concat(filterResult, ": ").append(this.searchText).toString());
                this.filterView.setVisibility(View.VISIBLE);
            }
            try
            {
                InputStream inputStream = this.getContentResolver().openInputStream(this.chatUri);
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(streamReader);

                StringBuilder logCadena = new StringBuilder("");
                String cad, search = this.searchText.toLowerCase();
                int n = 0;
                boolean matched = false;
                while((cad = reader.readLine()) != null)
                {
                    n++;
                    if(n == 1)//Lógica para determinar si el beginning de la línea empieza con "[" y contiene "] " para luego eliminar los corchetes.
                    {
                        if(cad.startsWith("[") && cad.contains("] "))
                        {
                            bracketFormat = true;
                        }
                    }
                    if(bracketFormat)
                    {
                        // "[t] x: hi" becomes "t - x: hi", so bracketed exports reach the same
                        // header test as dash-separated ones.
                        cad = cad.replace("[", "").replace("] ", " - ");
                    }
                    int index1 = cad.indexOf(" - ");
                    int index2 = cad.indexOf(": ");
                    // At a header line, the message built so far is stored only if it is non-empty
                    // and matched, and then the header begins a fresh one.
                    if(index1 > -1 && index2 > index1)
                    {
                        if(!logCadena.toString().equals("") && matched)
                        {
                            String message = logCadena.toString();
                            messages.add(new StringHolder(message));
                            searchableText.append(message.toLowerCase());
                        }
                        logCadena = new StringBuilder(cad);
                        matched = false;
                    }
                    else if(index1 > -1 && index2 == -1)
                    {
                        // Keeps only the numeric characters before " - "; seven or more digits
                        // drop the line, so a prefix holding 8 digits is discarded while one
                        // holding 3 is added to the message.
                        String aux = cad.substring(0, index1).replaceAll("[\\P{N}]", "");
                        if(aux.length() >= 7)
                        {
                            cad = "";
                        }
                        else
                        {
                            logCadena.append("\n");
                            logCadena.append(cad);
                        }
                    }
                    else
                    {
                        logCadena.append("\n");
                        logCadena.append(cad);
                    }

                    // With filtering, a message is kept when any of its lines contains the search
                    // text; lines that don't contain it leave matched unchanged. Without
                    // filtering, every line sets matched.
                    if(buscar && !cad.toLowerCase().contains(search))//Lógica de búsqueda en el chat.
                    {
                        continue;
                    }
                    matched = true;
                }
                reader.close();
                inputStream.close();
                // The loop stores a message only when the next header arrives, so the last one is
                // stored here.
                if(!logCadena.toString().equals("") && matched)
                {
                    String message = logCadena.toString();
                    messages.add(new StringHolder(message));
                    searchableText.append(message.toLowerCase());
                }
                if(buscar) {
                    this.showMatchCount(this.searchText);
                    // Cleared so that the block at the end of onCreate places in the search box
                    // only a search passed without filtering.
                    this.searchText = "";
                }
            }
            catch(IOException e)
            {
                // Messages added before the failure stay, and the list is still set up below.
                e.printStackTrace();
            }
        }
        // Same view as chatList, fetched again under its fast-scroll type.
        FastScrollRecyclerView chatRecyclerView = findViewById(R.id.chatList);//Configuración del RecyclerView (lista de mensajes)
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(chatRecyclerView.getContext()));
        // The adapter is given the messages list itself, not a copy.
        ArrayList dataset = this.messages;
        PaletteAdapter adapter = new PaletteAdapter();
        adapter.filter = "";
        adapter.pattern = Pattern.compile("<.*>");
        adapter.items = dataset;
        adapter.selectedColors = new ArrayList<>();
        adapter.colors = new ArrayList<>();
        adapter.addDefaultColors();
        //Se comprueba si hay alguna persona que el usuario tenga establecido como "la persona más común" en su chat para establecerla como filtro.
        SharedPreferences prefs = MainActivity.prefs;
        if(prefs != null)
        {
            // A filter is set only when exactly one entry is stored; zero or several entries leave
            // it empty.
            Set<String> prev = prefs.getStringSet("usuariosComunes", new HashSet<String>());
            if(prev.size() == 1)
            {
                adapter.filter = (String) prev.iterator().next();
            }
        }
        this.chatAdapter = adapter;//Establecemos el adapter recién configurado como el adaptador de la lista de mensajes
        chatRecyclerView.setAdapter(adapter);
        if(this.messages.size() < 600)
        {
            // Fast scrolling is turned off for lists under 600 messages.
            chatRecyclerView.setFastScrollEnabled(false);
        }
        if(!"".equals(this.searchText.trim()))
        {
            // Submitting the query here passes it to the listener set on the search view, then
            // focus is dropped.
            searchView.setQuery(this.searchText.trim(), true);
            searchView.clearFocus();
        }
    }
}
