/*
 * Shows turn-by-turn directions between two points as a list, with a distance and duration summary
 * above it. onCreate reads the four coordinate strings from the fragment arguments, and
 * onCreateView shows a progress dialog and starts DirectionsTask with a URL built from them. On
 * the worker thread the task downloads the route XML. parseRouteXml fills the summary fields and
 * the two step lists, and showDirectionsList posts the list build to the UI thread. onPostExecute
 * then closes the dialog and writes either the summary or a failure message.
 */
package com.welmeto.sigtrax.ui;

import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.directions.DirectionsParser;
import com.welmeto.sigtrax.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectionsFragment extends ListFragment {

	/**
	 * Host activity, captured in onCreate and used for the adapter, the progress dialog and the
	 * toast.
	 */
	private Context context;
	private TextView description;
	private ProgressDialog progressDialog;
	private String fromLat;
	private String fromLon;
	private String toLat;
	private String toLon;
	/**
	 * Text of the last leg's distance and duration, each with a trailing space. distanceText stays
	 * null when parsing stops before any leg, and showResult treats that as a failure.
	 */
	private String distanceText;
	private String durationText;
	/**
	 * Filled in document order by parseRouteXml, one entry per step element. The two lists run in
	 * parallel, so entry i of each describes the same step when every step has both parts.
	 */
	private ArrayList<String> stepInstructions = new ArrayList<String>();
	private ArrayList<String> stepDistances = new ArrayList<String>();
	
	/**
	 * Drops every tag and keeps the text between and after tags. Text with no '<' is returned unchanged.
	 * While a "<div" occurs at or after the scan position, each removed tag adds one space.
	 * Example: "Head <b>north</b>" gives "Head north".
	 */
	private String stripHtml(String html) {
		
        int startTag = html.indexOf("<");
        int endTag;
        if (startTag == -1)
        	return html;        
        
        String result = "";
        boolean divFound = false;
        
        // there is at least one tag
        int pos = 0;
        while (startTag != -1) {
        	if (html.indexOf("<div", pos) != -1)
        		divFound = true;        	
        	// Trace for "<div>a</div>b": the first tag adds a space, and the closing "</div>" does
        	// not match "<div", so the result is " ab".
        	result = result.concat(html.substring(pos, startTag));             
        	startTag++;
        	endTag = html.indexOf(">", startTag);
        	// unterminated tag: keep the rest of the text after '<'
        	if (endTag == -1)
        		return result.concat(html.substring(startTag));
        	if (divFound) {
        		result = result.concat(" ");
        		divFound = false;
        	}
            // Resumes after the '>' so the next text run and the next '<' search start beyond this
            // tag.
            pos = endTag + 1;            
        	startTag = html.indexOf("<", pos);
        }
        
        // Appends the text after the last tag.
        return result.concat(html.substring(pos));
	}
	
	/**
	 * Turns the parallel step lists into SimpleAdapter rows. It is called from the worker thread,
	 * so the adapter work is posted to the UI thread.
	 */
	private void showDirectionsList() {
		// display the directions list view on the UI thread
		final List<Map<String, ?>> steps = new LinkedList<Map<String, ?>>();

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        String direction;
		        // With no instructions the adapter is set on an empty list, with no Start or
		        // Arrived row.
		        if (stepInstructions.size() > 0) {
		        	// For instructions [A, B, C] and distances [d0, d1, d2] the rows are Start/A,
		        	// "go d0 then"/B, "go d1 then"/C and Arrived. The last step's distance is
		        	// never shown.
		        	steps.add(createStepMap(getString(R.string.start), stepInstructions.get(0)));
		        	for (int i = 1; i < stepInstructions.size(); i++) {
		        		// Row i uses the distance of step i-1, so stepDistances must hold at least
		        		// one fewer entry than stepInstructions.
		        		direction = getString(R.string.go) + " " + stepDistances.get(i-1) + " " + getString(R.string.then);
		        		// Trimmed to drop the leading space that parseRouteXml prepends; the
		        		// instruction in row 0 is added untrimmed.
		        		steps.add(createStepMap(direction, stepInstructions.get(i).trim()));
		        	}
		        	steps.add(createStepMap(getString(R.string.arrived), ""));
		        }

		        // The keys distance and direction must match the ones written by createStepMap.
		        SimpleAdapter adapter = new SimpleAdapter(context, steps, R.layout.map_list_item,
		                new String[] { "distance", "direction" }, new int[] { R.id.mapDistance, R.id.mapDirection });
		        
		        setListAdapter(adapter);
			}
		});
	}
	
	/**
	 * Parses the Directions XML into the fields above. It runs on the worker thread and only fills
	 * fields, leaving display to showDirectionsList and showResult.
	 */
	private void parseRouteXml(InputStream is) {
		// Any exception during parsing is caught and ignored at the end of this block. Data stored
		// before the exception stays, and the caller still sees success.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay as nodes instead of being expanded into text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			
			// first get the route status (not OK if something went wrong)
			String status = root.getElementsByTagName("status").item(0).getFirstChild().getNodeValue();
			// Any status other than OK ends parsing with distanceText still null, so showResult
			// reports a failure.
			if (status.compareTo("OK") != 0)
				return;
			
			// get the distance and duration from each leg
			NodeList legs = root.getElementsByTagName("leg");

			Node node;
			String nodeName;
			NodeList nodes;
			
			Node valueNode;
			NodeList values;
			for (int i = 0; i < legs.getLength(); i++) {
				node = legs.item(i);
				// Only direct children of a leg are checked, so the distance elements nested
				// inside its steps are not read here.
				nodes = node.getChildNodes();
				for (int j = 0; j < nodes.getLength(); j++) {
					node = nodes.item(j);
					nodeName = node.getNodeName();
					if (nodeName.equalsIgnoreCase("distance")) {
						values = node.getChildNodes();
						for (int k = 0; k < values.getLength(); k++) {
							valueNode = values.item(k);
							if (valueNode.getNodeName().equalsIgnoreCase("text")) {
								// Each leg overwrites this value, so a multi-leg route keeps only
								// the last leg's text.
								distanceText = valueNode.getFirstChild().getNodeValue();
								distanceText = distanceText.concat(" ");
							}
						}
					}
					// get the travel duration
					if (nodeName.equalsIgnoreCase("duration")) {
						values = node.getChildNodes();
						for (int k = 0; k < values.getLength(); k++) {
							valueNode = values.item(k);
							if (valueNode.getNodeName().equalsIgnoreCase("text")) {
								durationText = valueNode.getFirstChild().getNodeValue();
								durationText = durationText.concat(" ");
							}
						}
					}
				}
			}

			// get the step information from each leg
			NodeList steps = root.getElementsByTagName("step");
			Node stepNode;
			NodeList stepValues;
			String instruction;
			String distance;
			// getElementsByTagName returns the steps of every leg in document order, so the lists
			// cover the whole route.
			for (int i = 0; i < steps.getLength(); i++) {
				stepNode = steps.item(i);
				stepValues = stepNode.getChildNodes();
				for (int j = 0; j < stepValues.getLength(); j++) {
					node = stepValues.item(j);
					nodeName = node.getNodeName();
					// extract the instruction
					if (nodeName.equalsIgnoreCase("html_instructions")) {
						nodes = node.getChildNodes();
						// Starts with a space and joins the values of all child nodes, so
						// instruction text split across several nodes is kept together.
						instruction = " ";
						for (int k = 0; k < nodes.getLength(); k++) {
							instruction = instruction.concat(nodes.item(k).getNodeValue());
						}
						instruction = stripHtml(instruction);
						stepInstructions.add(instruction);
					}
					// extract the distance for each step
					if (nodeName.equalsIgnoreCase("distance")) {
						nodes = node.getChildNodes();
						for (int k = 0; k < nodes.getLength(); k++) {
							valueNode = nodes.item(k);
							// Only the text child is kept; other children of distance are ignored.
							if (valueNode.getNodeName().equalsIgnoreCase("text")) {
								distance = valueNode.getFirstChild().getNodeValue();
								stepDistances.add(distance);
							}
						}
					}
				}
			}
			
		} catch (Exception e) {}
	}
	
	/**
	 * Builds one adapter row. The values are Strings, although the return type is widened to match
	 * SimpleAdapter's list type.
	 */
	public Map<String, ?> createStepMap(String distance, String direction) {
		Map<String, String> step = new HashMap<String, String>();
		step.put("distance", distance);
		step.put("direction", direction);
		
		return step;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = getActivity();
		
		// The fragment must be created with an arguments bundle holding from_lat, from_lon, to_lat
		// and to_lon; getString gives null for a missing key.
		Bundle bundle = this.getArguments();

		fromLat = bundle.getString("from_lat");
		fromLon = bundle.getString("from_lon");
		toLat = bundle.getString("to_lat");
		toLon = bundle.getString("to_lon");
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Same settings menu as RouteMapFragment; its items are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.settings_menu, menu);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater
				.inflate(R.layout.map_directions, container, false);
		
		ListView lv = (ListView) rootView.findViewById(android.R.id.list);
		lv.setCacheColorHint(Color.WHITE);
		lv.setSelector(android.R.color.transparent);  // prevent background color changes when scrolling

		// find the 'description' text view
		description = (TextView)rootView.findViewById(R.id.mapDescription);
		
		AppUtils.setupActionBar(getActivity());

		// Shown before the task starts and closed in showResult. Each onCreateView call starts a
		// new dialog and a new download.
		progressDialog = ProgressDialog.show(context, "",
				getResources().getString(R.string.directions_wait), true);

		// build the URL for asynchronous route fetch
		String url = DirectionsParser.directionsUrl(fromLat, fromLon, toLat, toLon);

		// finally, start the route fetch thread
		new DirectionsTask().execute(url);

		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes the host activity. Returning false for other items lets other handlers
			// take them.
			getActivity().finish();
			return true;
		case R.id.menu_info:
			Intent i = new Intent(getActivity(), UserGuideActivity.class);
			startActivity(i);
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Runs the download and parse in doInBackground and the display in onPostExecute. The result
	 * string is empty on success, or two spaces plus the exception message.
	 */
	private class DirectionsTask extends AsyncTask<String, Void, String> {
		protected String downloadDirections(String... urls) {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urls[0]);
				connection = (HttpURLConnection) url.openConnection();
				
				InputStream in = new BufferedInputStream(connection.getInputStream());
				
				// Parsing finishes before showDirectionsList posts its runnable, so the lists are
				// full when the UI thread reads them.
				parseRouteXml(in);
				
				// the list is filled on the UI thread
				showDirectionsList();
				
			} catch (Exception e) {
				return "  " + e.getMessage();
			} finally {
				// Disconnect runs on both the success path and the exception path.
				if (connection != null)
					connection.disconnect();
			}
			
			return "";
		}
		
		protected void showResult(String result) {

			// Set to null after cancelling so a later call does not cancel it again.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			
			// Identity comparison with "" holds because the success path returns the same interned
			// literal. A failed download returns a non-empty message and takes the else branch.
			if (result == "" && distanceText != null) {
				String summary = getString(R.string.approximately) + " " + distanceText + " (" + getString(R.string.about) + " " + durationText + ")";
				description.setText(summary);
				description.setTextColor(Color.WHITE);
				description.setTypeface(Typeface.DEFAULT);
			} else {
				Toast.makeText(context, getString(R.string.route_failure), Toast.LENGTH_LONG).show();
				description.setText(getString(R.string.route_failure));
				description.setTextColor(Color.RED);
				description.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			return downloadDirections(urls);
		}

		// onPostExecute displays the result of doInBackground() while the screen is still shown
		@Override
		protected void onPostExecute(String result) {
			if (isAdded())
				showResult(result);
		}
	}
	
}
