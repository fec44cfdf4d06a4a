/*
 * Hosts one QC run as a fragment: it parses the diagnose JSON into tests grouped by category,
 * shows them in a two-column list, and runs chosen tests in ExchangeManager child fragments placed
 * in its container. The QcMode picks the category used, through getTestType. Each finished batch
 * returns through upDateResultMap, which merges results, writes the updated tests back into
 * testContext, removes the child and refreshes the buttons. Done then either builds an encrypted
 * quote request on a worker thread or submits plain results, depending on the mode. Results,
 * previous results, setup, device info, tests and mode are kept across recreation in the saved
 * state.
 */
package in.dortavel.otex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import in.dortavel.otex.DeviceInfo;
import in.dortavel.otex.ExchangeError;
import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.ExchangeSetup;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.OTEx;
import in.dortavel.otex.R;
import in.dortavel.otex.SetupError;
import in.dortavel.otex.adapter.ResultAdapter;
import in.dortavel.otex.adapter.StickyHeaderGridLayoutManager;
import in.dortavel.otex.adapter.TestAdapter;
import in.dortavel.otex.api.request.EncryptedRequest;
import in.dortavel.otex.api.report.CategorizedReport;
import in.dortavel.otex.api.report.Category;
import in.dortavel.otex.diagnose.model.BatteryTest2;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.service.BatteryDataLoggerService;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QcSplitManager extends Fragment implements View.OnClickListener,
    ExchangeManager.ExchangeResultListener, TestAdapter.OnItemClickListener {
  /**
   * Results keyed by test key, merged from every finished batch; a later batch overwrites an
   * earlier result with the same key.
   */
  public HashMap<String, KeyValuePair> results = new HashMap<>();
  /**
   * Extra results the host supplies for this mode; they are added to submitted results and sent as
   * quote extras.
   */
  public HashMap<String, String> previousResults = new HashMap<>();
  public FrameLayout diagnoseContainer;
  public Button startButton;
  public Button doneButton;
  public ExchangeSetup exchangeSetup;
  public String diagnoseJson;
  public QcSplitCallback callback;
  public ResultAdapter resultAdapter;
  public DeviceInfo deviceInfo;
  public QcMode mode = QcMode.MANUAL;
  /**
   * Tests by category: after parsing, only the mode's category or, for Category.NA, every
   * category. Null until onViewCreated parses the JSON or restoreState rebuilds it.
   */
  public HashMap<Category, List<DiagnoseTest>> testContext;
  /**
   * Skip list from the last finished batch, passed on with the quote request.
   */
  public ArrayList<String> quoteSkipList;

  /**
   * Linear search that returns the first item the predicate accepts, or null when none does or the
   * collection is empty.
   */
  public static <T> T findMatch(Collection<T> items, CategorizedReport.Predicate<T> predicate) {
    for (T item : items) {
      if (predicate.matches(item)) {
        return item;
      }
    }
    return null;
  }

  /**
   * The callback given here is always replaced in onAttach by the host activity, and the mode is
   * not put into the arguments, so after recreation it comes from the saved state.
   */
  public static QcSplitManager newInstance(ExchangeSetup info,
                                           DeviceInfo deviceInfo, String json,
                                           QcMode qcMode,
                                           QcSplitCallback callback) {
    QcSplitManager result = new QcSplitManager();
    result.callback = callback;
    result.mode = qcMode;
    Bundle args = new Bundle();
    if (info != null)
      args.putParcelable("arg_exchange_info", info);

    args.putString("arg_json_diagnose_string", json);

    if (deviceInfo != null)
      args.putParcelable("bundle_device_info", deviceInfo);

    result.setArguments(args);
    return result;
  }

  /**
   * Done shows only when allPassed holds, Start otherwise; the null checks cover calls made before
   * the view exists.
   */
  public final void updateButtonVisibility() {
    if (allPassed()) {
      if (null != startButton) startButton.setVisibility(View.GONE);
      if (null != doneButton) doneButton.setVisibility(View.VISIBLE);
    } else {
      if (null != doneButton) doneButton.setVisibility(View.GONE);
      if (null != startButton) startButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reverses onSaveInstanceState. Results are replaced only when the saved list is non-empty,
   * testContext gets one list per saved Category name, and an unknown mode id becomes NA.
   */
  public final void restoreState(Bundle b) {
    List<KeyValuePair> resultList = b.getParcelableArrayList("bundle_result_map");
    previousResults = (HashMap<String, String>) b.getSerializable("bundle_prev_result_map");
    exchangeSetup = b.getParcelable("arg_exchange_info");
    deviceInfo = b.getParcelable("bundle_device_info");
    Bundle context = b.getBundle("test_context");
    if (null != context) {
      testContext = new HashMap<>();
      for (String name : context.keySet()) {
        testContext.put(Category.valueOf(name), context.<DiagnoseTest>getParcelableArrayList(name));
      }
    }
    mode = QcMode.findQcModeById(b.getInt("arg_qc_mode"));

    if (null != resultList && !resultList.isEmpty()) {
      results.clear();
      for (KeyValuePair kvp : resultList) {
        results.put(kvp.getKey(), kvp);
      }
    }
  }

  /**
   * The back stack entry lets onBackPress pop a running batch; commitAllowingStateLoss keeps the
   * commit from throwing once state has been saved.
   */
  public final void addChildFragment(Fragment fragment) {
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
    transaction.add(diagnoseContainer.getId(), fragment);
    transaction.addToBackStack(getTag());
    transaction.commitAllowingStateLoss();
  }

  /**
   * Only the first BatteryTest2 in the report starts the logger, with that test's duration;
   * nothing starts when there is none or the fragment has no context.
   */
  public final void startBatteryLogger(CategorizedReport report) {
    DiagnoseTest batteryTest = findMatch(report.getItems(),
        new CategorizedReport.Predicate<DiagnoseTest>() {
          @Override
          public boolean matches(DiagnoseTest test) {
            return test instanceof BatteryTest2;
          }
        });
    if (batteryTest != null) {
      BatteryTest2 batteryTest2 = (BatteryTest2) batteryTest;
      Context context = getContext();
      if (context != null) {
        Intent startServiceIntent = new Intent(context, BatteryDataLoggerService.class);
        startServiceIntent.putExtra("Battery_Duration",
            batteryTest2.getDurationMillis());
        context.startService(startServiceIntent);
      }
    }
  }

  /**
   * Runs every given test, including ones already completed.
   */
  public final void startExchange(List<DiagnoseTest> testList) {
    addChildFragment(ExchangeManager.createForTests(new ArrayList<>(testList), this));
  }

  /**
   * A non-null bundle means the fragment was recreated, and then nothing starts. Example: five
   * tests, two completed and settled, give a batch of three.
   */
  public final void startExchangeSkippingDone(List<DiagnoseTest> testList, @Nullable Bundle b) {
    if (null != b)
      return;
    List<DiagnoseTest> skippedFiltered = new ArrayList<>();
    for (DiagnoseTest test : testList) {
      // A test is kept unless it is both completed and settled.
      if (!(test.isCompleted() && test.isSettled())) {
        skippedFiltered.add(test);
      }
    }
    addChildFragment(ExchangeManager.createForTests(new ArrayList<>(skippedFiltered), this));
  }

  public final void removeChildFragment(Fragment fragment) {
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.remove(fragment);
    transaction.commitAllowingStateLoss();
  }

  /**
   * Returns true when the press was used to pop a running batch; false leaves the press to the
   * host.
   */
  public boolean onBackPress() {
    FragmentManager childFragmentManager = getChildFragmentManager();
    Fragment currentFragment = childFragmentManager.findFragmentById(diagnoseContainer.getId());
    // A finished batch is removed but its entry stays on the back stack, so only an added one counts.
    if (currentFragment instanceof ExchangeManager && currentFragment.isAdded()) {
      childFragmentManager.popBackStackImmediate();
      return true;
    }
    return false;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof QcSplitCallback) {
      callback = (QcSplitCallback) context;
    } else {
      throw new RuntimeException(
          "Activity must be implemented QcSplitCallback");
    }
    System.out.println("QcSplitManager.onAttach");
  }

  @Override
  public void onClick(View view) {
    // MANUAL, LG_FE, LG_CUST and AUDIT request a quote; other modes submit flat results in which
    // previous results win on equal keys. Example: results {a:1} with previous {a:2, b:3} submit
    // {a:2, b:3}.
    if (view.getId() == R.id.btn_done) {
      if (null != callback) {
        if (mode == QcMode.MANUAL || mode == QcMode.LG_FE
            || mode == QcMode.LG_CUST || mode == QcMode.AUDIT) {
          startQuoteInBackground();
        } else {
          HashMap<String, String> resultMap = collectResults();
          if (null != previousResults) {
            for (String key : previousResults.keySet()) {
              resultMap.put(key, previousResults.get(key));
            }
          }
          callback.submitResult(mode, resultMap);
        }
      } else {
        Toast.makeText(getActivity(), "Test Completed",
            Toast.LENGTH_SHORT).show();
      }
    } else if (view.getId() == R.id.btn_start) {
      // Start runs the mode's category, leaving out tests already completed and settled.
      List<DiagnoseTest> testList = null == testContext ? null : testContext.get(getTestType());
      // If the current category has no tests, or no test list was given, UNKNOWN_ERROR is reported.
      if (null == testList) {
        if (null != callback) {
          callback.onExchangeSetup(new SetupError(ExchangeError.Kind.UNKNOWN_ERROR));
        }
        return;
      }
      startExchangeSkippingDone(testList, null);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    if (null != arguments) {
      exchangeSetup = arguments.getParcelable("arg_exchange_info");
      diagnoseJson = arguments.getString("arg_json_diagnose_string");
      deviceInfo = arguments.getParcelable("bundle_device_info");
    }

    // Saved state is applied after the arguments, so the restored setup and device info take
    // precedence.
    if (null != savedInstanceState) {
      restoreState(savedInstanceState);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only this fragment's views get the light diagnose theme; the host's inflater is left as it
    // was.
    inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.DiagnoseTheme_Light));
    return inflater.inflate(R.layout.qc_split_manager, container, false);
  }

  @Override
  public void onItemClick(DiagnoseTest item) {
    // A single tap runs that test again even when it is already done, since startExchange does not
    // filter.
    List<DiagnoseTest> startImmediateTest = new ArrayList<>();
    startImmediateTest.add(item);
    startExchange(startImmediateTest);
  }

  public void onItemClick(List<DiagnoseTest> items) {
    startExchangeSkippingDone(new ArrayList<>(items), null);
  }

  @Override
  public void onResume() {
    super.onResume();
    updateButtonVisibility();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the values are saved; restoreState rebuilds the keys from each pair's getKey.
    outState.putParcelableArrayList("bundle_result_map", new ArrayList<>(results.values()));
    outState.putSerializable("bundle_prev_result_map", previousResults);
    outState.putParcelable("arg_exchange_info", exchangeSetup);
    outState.putParcelable("bundle_device_info", deviceInfo);
    if (null != testContext) {
      // DiagnoseTest is Parcelable only, so each category's list is saved as a parcelable list.
      Bundle context = new Bundle();
      for (Category category : testContext.keySet()) {
        List<DiagnoseTest> list = testContext.get(category);
        context.putParcelableArrayList(category.name(), null == list ? null : new ArrayList<>(list));
      }
      outState.putBundle("test_context", context);
    }
    // Saved by id, because newInstance does not put the mode into the arguments.
    outState.putInt("arg_qc_mode", mode.id);
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStart follows onViewCreated, so the adapter exists here and gets the tests parsed or
    // restored there.
    if (null != resultAdapter) {
      resultAdapter.setTestContext(testContext);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    resultAdapter = new ResultAdapter(this, getActivity());
    view.requestLayout();
    diagnoseContainer = view.findViewById(R.id.diagnose_container);
    doneButton = view.findViewById(R.id.btn_done);
    startButton = view.findViewById(R.id.btn_start);
    RecyclerView rvTests = view.findViewById(R.id.rv_tests);
    // Two columns with a span of 1 for every item, so each row holds two tests.
    StickyHeaderGridLayoutManager layoutManager = new StickyHeaderGridLayoutManager(2);
    layoutManager.setSpanSizeLookup(new StickyHeaderGridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int section, int position) {
        return 1;
      }
    });
    rvTests.setLayoutManager(layoutManager);
    rvTests.setAdapter(resultAdapter);

    startButton.setOnClickListener(this);
    doneButton.setOnClickListener(this);
    restorePreviousResults();

    // With no JSON the test list stays unset, so Done never appears.
    if (TextUtils.isEmpty(diagnoseJson)) {
      if (null != callback) {
        callback.onExchangeSetup(
            new SetupError(ExchangeError.Kind.INVALID_RESPONSE));
      }
      return;
    }

    try {
      // Parsing happens only when no tests were restored, so a recreated fragment keeps its
      // progress and does not start the battery logger again.
      if (null == testContext) {
        testContext = new HashMap<>();
        CategorizedReport report = new CategorizedReport(diagnoseJson);
        HashMap<Category, List<DiagnoseTest>> map = report.getItemsByCategory();
        startBatteryLogger(report);

        // Example: mode AUTO with a report holding AUTO and MANUAL keeps only AUTO; a category the
        // report lacks is stored as null, which keeps allPassed false.
        if (!map.isEmpty()) {
          Category category = getTestType();
          if (category != Category.NA) {
            testContext.put(category, map.get(category));
          } else {
            testContext = map;
          }
        }
      }

      // The saved bundle is passed on so that auto-start does not run again after recreation.
      if (OTEx.getInstance().getOtExConfig() != null && OTEx.getInstance().getOtExConfig().isNeedToAutoStartTest()) {
        List<DiagnoseTest> testList = testContext.get(getTestType());
        if (null != testList) {
          startExchangeSkippingDone(testList, savedInstanceState);
        }
      }
    } catch (InvalidObjectException | JSONException e) {
      try {
        JSONObject json = new JSONObject(diagnoseJson);
        String statusString = json.getString("mssg");
        int error = json.getInt("error");
        SetupError err = new SetupError(statusString, error);
        if (null != callback) {
          callback.onExchangeSetup(err);
        }
      } catch (JSONException ex) {
        if (null != callback) {
          callback.onExchangeSetup(
              new SetupError(ExchangeError.Kind.INVALID_RESPONSE));
        }
      }
    }
  }

  @Override
  public void upDateResultMap(ExchangeManager fromFragment, HashMap<String, KeyValuePair> resultMap,
                              ArrayList<String> quoteSkipList) {
    this.quoteSkipList = quoteSkipList;
    for (String key : resultMap.keySet()) {
      results.put(key, resultMap.get(key));
    }

    // Each returned test replaces the equal entry in the category list, found by indexOf, so its
    // new state shows; tests not in the list are ignored.
    List<DiagnoseTest> tests = fromFragment.getTests();
    List<DiagnoseTest> list = testContext.get(getTestType());
    for (DiagnoseTest diagnoseTest : tests) {
      if (null != list) {
        int idx = list.indexOf(diagnoseTest);
        if (idx >= 0) {
          list.set(idx, diagnoseTest);
        }
      }
    }

    removeChildFragment(fromFragment);
    resultAdapter.refresh();
    updateButtonVisibility();

    // Auto-proceed clicks Done only when every test is completed and settled and the config asks
    // for it.
    if (allSettled() && OTEx.getInstance().getOtExConfig() != null && OTEx.getInstance().getOtExConfig().isNeedToAutoProceedResult()) {
      doneButton.performClick();
    }
  }

  /**
   * QC flow the split manager runs in; the id is kept in the saved instance state.
   */
  public enum QcMode {
    AUTO(0),
    SEMI(1),
    MANUAL(2),
    AUDIT(3),
    PD(4),
    LG_CUST(5),
    LG_FE(6),
    NA(-1);

    /**
     * Persisted in the saved state and mapped back by findQcModeById.
     */
    public int id;

    QcMode(int id) {
      this.id = id;
    }

    /**
     * An unknown id gives NA, which getTestType maps to Category.NA.
     */
    public static QcMode findQcModeById(int id) {
      for (QcMode m : values()) {
        if (m.id == id)
          return m;
      }
      return NA;
    }

  }

  public interface QcSplitCallback extends ExchangeManager.OnExchangeCallback {
    void onQuoteRequest(QcSplitManager.QcMode qcMode, String wrappedKey, String encryptedData, ArrayList<String> quoteSkipList);

    void submitResult(QcSplitManager.QcMode qcMode, HashMap<String, String> resultMap);

    void onRegistrationRequest(String wrappedKey, String encryptedData, String registrationJson);

    HashMap<String, String> previousResultMap(QcMode qcMode);
  }

  /**
   * Runs on the worker thread from startQuoteInBackground, so the callback is called off the main
   * thread; any Throwable, including one from build, is reported as UNKNOWN_ERROR.
   */
  private void requestQuote() {
    try {
      if (callback != null) {

        EncryptedRequest quote = new EncryptedRequest.Builder()
            .setContext(getActivity())
            .setInfo(deviceInfo)
            .setSetup(exchangeSetup)
            .setDiagnostics(results)
            .setExtras(previousResults)
            .build();

        if (quote == null) {
          callback.onExchangeSetup(new SetupError(ExchangeError.Kind.UNKNOWN_ERROR));
          return;
        }

        callback.onQuoteRequest(mode, quote.getKey(), quote.getData(), quoteSkipList);
      }

    } catch (Throwable err) {
      if (null != callback) {
        callback.onExchangeSetup(
            new SetupError(ExchangeError.Kind.UNKNOWN_ERROR));
      }
    }
  }

  /**
   * This is false when the category has no list, or no test list was given, and true for an empty
   * list.
   */
  public final boolean allPassed() {
    // Stops at the first incomplete test. Example: [done, not done, done] gives false.
    boolean result = true;
    List<DiagnoseTest> list = null == testContext ? null : testContext.get(getTestType());
    if (null == list)
      return false;
    for (DiagnoseTest test : list) {
      if (!test.isCompleted()) {
        result = false;
        break;
      } else {
        result = true;
      }
    }
    return result;
  }

  /**
   * Same rule as allPassed, but each test must be both completed and settled.
   */
  public final boolean allSettled() {
    boolean result = true;
    List<DiagnoseTest> list = testContext.get(getTestType());
    if (null == list)
      return false;
    for (DiagnoseTest test : list) {
      if (!(test.isCompleted() && test.isSettled())) {
        result = false;
        break;
      } else {
        result = true;
      }
    }
    return result;
  }

  /**
   * Host values overwrite equal keys in previousResults, and other keys already there are kept.
   */
  public final void restorePreviousResults() {
    if (null != callback) {
      HashMap<String, String> map = callback.previousResultMap(mode);
      if (null != map) {
        for (String key : map.keySet()) {
          previousResults.put(key, map.get(key));
        }
      }
    }
  }

  public final void startQuoteInBackground() {
    new Thread(this::requestQuote).start();
  }

  /**
   * Flattens each pair to its value and leaves out keys whose pair is null.
   */
  public final HashMap<String, String> collectResults() {
    HashMap<String, String> resultMap = new HashMap<>();
    for (String key : results.keySet()) {
      KeyValuePair kvp = results.get(key);
      if (null != kvp) {
        resultMap.put(key, kvp.getValue());
      }
    }
    return resultMap;
  }

  /**
   * NA falls to the default and becomes Category.NA, which onViewCreated treats as keeping every
   * category.
   */
  public final Category getTestType() {

    Category test = null;
    switch (mode) {
      case AUTO:
        test = Category.AUTO;
        break;
      case SEMI:
        test = Category.SEMI_AUTOMATIC;
        break;
      case AUDIT:
        test = Category.AUDIT;
        break;
      case PD:
        test = Category.PRODUCT_DISCOVERY;
        break;
      case LG_CUST:
        test = Category.LG_CUST;
        break;
      case LG_FE:
        test = Category.LG_FE;
        break;
      case MANUAL:
        test = Category.MANUAL;
        break;
      default:
        test = Category.NA;
        break;
    }

    return test;
  }

}
