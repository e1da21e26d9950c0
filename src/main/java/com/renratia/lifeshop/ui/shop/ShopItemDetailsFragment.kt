/*
 * Shows the detail screen for one shop item. onCreate decodes the product id and a JSON-encoded
 * transition description from the fragment arguments, then looks the item up in the
 * activity-scoped ShopViewModel; onCreateView builds the header, price labels, buy button and
 * screenshot list from that snapshot. When opened from a list or a map, a prepare step shrinks the
 * view onto the tapped origin, a run step grows it to full size on the next pre-draw, and a
 * completion step fades the remaining content in; closing plays a shrink-and-fade before popping
 * the back stack. The buy button routes by IAPState to a store purchase, a standalone-app redeem
 * or an update dialog, and results return through coroutines in a lifecycle-bound scope or as
 * sticky storeBus events. The canReceiveClicks and isPurchasing flags keep rapid taps from
 * starting overlapping flows.
 */
package com.renratia.lifeshop.ui.shop

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeClipBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.BackButtonListener
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.AnalyticsPurchaseErrors
import com.renratia.lifeshop.events.DetailViewWillAnimateDownEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateUpEvent
import com.renratia.lifeshop.events.DidLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnRedeemResult
import com.renratia.lifeshop.events.WillLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.analyticsPlaysetInfo
import com.renratia.lifeshop.extensions.currentScreenType
import com.renratia.lifeshop.extensions.getColor
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.iap.PurchaseFailed
import com.renratia.lifeshop.iap.PurchaseResponseCodes
import com.renratia.lifeshop.iap.PurchaseSuccess
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopItemModel
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.RegisterProductResponse
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.standaloneUpdateInfoForPackageName
import com.renratia.lifeshop.model.standalonePackageNameForChildProductId
import com.renratia.lifeshop.shop.BaseFragment
import com.renratia.lifeshop.shop.LifeDialogManager
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.shop.ShopViewModel
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifePurchaseResultDialog
import com.renratia.lifeshop.shop.dialogs.LifeRedeemResultDialog
import com.renratia.lifeshop.shop.dialogs.LifeUpdateStandaloneDialog
import com.renratia.lifeshop.shop.dialogs.LifeUpdateWorldToPurchaseDialog
import com.renratia.lifeshop.shop.dialogs.OnLifeRedeemDialogListener
import com.renratia.lifeshop.shop.views.BuyButton
import com.renratia.lifeshop.shop.views.InfoLabelView
import com.renratia.lifeshop.shop.views.ScaleableImageButton
import com.renratia.lifeshop.shop.views.ShopDetailsMediaRecyclerView
import com.renratia.lifeshop.utils.DetailToDetailParams
import com.renratia.lifeshop.utils.ListToDetailParams
import com.renratia.lifeshop.utils.MapToDetailParam
import com.renratia.lifeshop.utils.NoParams
import com.renratia.lifeshop.utils.TransitionParams
import com.renratia.lifeshop.utils.TransitionType
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements BackButtonListener so that ShopActivity can route back presses here. The fragment
 * registers itself with the activity in onCreate and clears that registration in destroyFragment.
 */
class ShopItemDetailsFragment : BaseFragment(), BackButtonListener {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     * A value written under one key and read under another would silently fall back to defaults.
     */
    companion object {
        val TAG = ShopItemDetailsFragment::class.java.simpleName
        public val FRAGMENT_TAG = "shopdetails"
        val ARG_PRODUCT_ID = "arg_product_id"
        val ARG_TRANSITIONS = "arg_transitions"
        val ARG_TRANSITION_TYPE = "arg_transition_type"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param productId   Item id.
         * @param transition Params for transition/animation
         * @return A new instance of fragment ShopItemDetailsFragment.
         */
        @JvmStatic
        fun newInstance(productId: String, transition: TransitionParams = NoParams()): ShopItemDetailsFragment {
            // The product id is always stored. The transition JSON is stored only for the three
            // concrete parameter types.
            val fragment = ShopItemDetailsFragment()
            val args = Bundle()
            args.putString(ARG_PRODUCT_ID, productId)

            // Each TransitionParams subtype needs its own JSON adapter, so serialization is done
            // per type. NoParams writes no JSON, and onCreate never looks for ARG_TRANSITIONS in
            // that case.
            when (transition) {
                is ListToDetailParams -> {
                    val transitionJson = jsonparser.adapter<ListToDetailParams>(ListToDetailParams::class.java).toJson(transition)
                    args.putString(ARG_TRANSITIONS, transitionJson)
                }
                is DetailToDetailParams -> {
                    val transitionJson = jsonparser.adapter<DetailToDetailParams>(DetailToDetailParams::class.java).toJson(transition)
                    args.putString(ARG_TRANSITIONS, transitionJson)
                }
                is MapToDetailParam -> {
                    val transitionJson = jsonparser.adapter<MapToDetailParam>(MapToDetailParam::class.java).toJson(transition)
                    args.putString(ARG_TRANSITIONS, transitionJson)
                }
                is NoParams -> {
                    logDebug(TAG, "Fragment started without transitions")
                }
            }
            // The type name is written for every transition, NoParams included. onCreate compares
            // it with TransitionType names to pick the decoding adapter, so the name stored here
            // and the JSON stored above must describe the same subtype, or decoding fails.
            args.putString(ARG_TRANSITION_TYPE, transition.type.toString())

            fragment.arguments = args
            return fragment
        }
    }
    /**
     * Shared tap gate. Handlers claim it with getAndSet(false), so only the first of several
     * near-simultaneous taps runs. Buy-button handlers reopen it after a short delay; the close
     * button never reopens it, so only one close can be requested.
     */
    var canReceiveClicks: AtomicBoolean = AtomicBoolean(true)

    /**
     * Assigned in onCreate when arguments exist. onCreateView and destroyFragment branch on its
     * runtime subtype to choose the entry and exit animations.
     */
    private lateinit var transitionParams: TransitionParams
    /**
     * Nullable because onCreate treats a missing id as fatal for the screen and onDestroy clears
     * it. Events posted with it fall back to an empty string once it is null.
     */
    private var productId: String? = null
    /**
     * Snapshot taken once in onCreate. Price labels, icons and button mode are derived from its
     * state; a successful redeem changes only the button mode, never this object.
     */
    private lateinit var shopItem: LifeShopItemModel
    private lateinit var viewModel: ShopViewModel
    /**
     * Stays -1 until onCreateView derives it from the viewport; the value is then handed to the
     * media adapter for fitting the screenshots.
     */
    private var screenshotWidth: Int = -1
    private val screenshotMargin: Int by lazy { TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, this@ShopItemDetailsFragment.resources.getDimension(R.dimen.detail_header_padding), resources.displayMetrics)
        .toInt()
    }

    /**
     * Resolved on first access and then fixed for the fragment's lifetime, so every layout branch
     * in this class sees the same screen type.
     */
    private val screenType: ScreenType by lazy { currentScreenType() }

    /**
     * Observes the fragment lifecycle from onCreate on. onDestroy cancels its context, which stops
     * the click re-enable delay and any purchase or redeem coroutine that is still running.
     */
    private val scope = LifecycleScope()
    /**
     * Nothing in this class sets it to false, so both completion steps take their features-shown
     * branch and leave the features views inside the fade.
     */
    private var shouldShowFeatures = true


    override fun logtag(): String {
        return "ShopItemDetailsFragment"
    }

    /**
     * Claimed by launchPurchaseFlow before the store is asked and cleared as soon as the store
     * answers. A second call made while the store flow is open therefore returns early without
     * requesting another purchase.
     */
    private var isPurchasing: AtomicBoolean = AtomicBoolean(false)

    /**
     * Order matters here. The scope observer is added before anything can launch a coroutine, the
     * arguments are decoded before the id check because destroyFragment reads transitionParams,
     * and the view model must exist before getProductDetail is called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(scope)

        arguments?.let {
            productId = it.getString(ARG_PRODUCT_ID)
            // A missing type key defaults to the NoParams type name, so the when below falls
            // through to NoParams.
            var transitionType = it.getString(ARG_TRANSITION_TYPE, NoParams().type.toString())
            transitionParams = when (transitionType) {
                TransitionType.FROM_STOREITEM.toString() -> {
                    // For these three types the JSON is required: a missing string, or JSON that
                    // decodes to null, throws at the !! rather than producing partial parameters.
                    val transitionJson = it.getString(ARG_TRANSITIONS)!!
                    jsonparser.adapter<ListToDetailParams>(ListToDetailParams::class.java).fromJson(transitionJson)!!
                }
                TransitionType.FROM_DETAIL.toString() -> {
                    val transitionJson = it.getString(ARG_TRANSITIONS)!!
                    jsonparser.adapter<DetailToDetailParams>(DetailToDetailParams::class.java).fromJson(transitionJson)!!
                }
                TransitionType.FROM_MAP.toString() -> {
                    val transitionJson = it.getString(ARG_TRANSITIONS)!!
                    jsonparser.adapter<MapToDetailParam>(MapToDetailParam::class.java).fromJson(transitionJson)!!
                }
                else -> {
                    NoParams()
                }
            }

        }

        /* product id is mandatory! */
        if (productId == null) {
            // The screen cannot be built without an id, so it leaves through the normal close path
            // and returns before the view model lookup; getProductDetail is never called with
            // null.
            logWarning(TAG, "No shopItem id supplied to Detail view")
            destroyFragment()
            return
        }

        // The view model is scoped to the activity, so this fragment shares one ShopViewModel
        // instance with the activity's other fragments. Creation while detached throws immediately
        // instead of continuing without a model.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(ShopViewModel::class.java)
        } ?: throw Exception("Activity is null")

        // While this fragment is showing, ShopActivity forwards back presses to
        // onBackButtonPressed.
        if (activity is ShopActivity) {
            (activity as ShopActivity).setBackButtonListener(this)
        }

        // The non-null assertion is backed by the early return above.
        shopItem = viewModel.getProductDetail(productId!!)
        logDebug(TAG, "onCreate() -> Will show details for $shopItem")
        // One detail-impression analytics event is posted for each onCreate, including recreations
        // of the fragment.
        reportItemDetailsLoaded()
    }

    /**
     * storeBus subscriptions are active only between onResume and onPause. onRedeemResult is
     * sticky, so a result posted while the fragment was paused is delivered when it registers
     * again here.
     */
    override fun onResume() {
        super.onResume()
        storeBus.register(this)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register in onResume. The register in launchRedeemFlow is also undone
        // here, because both share the same subscriber object.
        storeBus.unregister(this)
    }

    /**
     * Clearing productId makes later bus posts carry an empty id. The isActive check avoids
     * cancelling a scope that has already been cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        productId = null
        if (scope.coroutineContext.isActive) {
            scope.coroutineContext.cancel()
        }
    }

    /**
     * Builds the complete view from the shopItem snapshot while the root is INVISIBLE. The list
     * and map prepare steps make it visible once their start geometry is in place, which keeps the
     * full-size layout from flashing before the entry animation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.shopitemdetails_fragment, container, false) as ViewGroup
        rootView.visibility = View.INVISIBLE
        val titleView = rootView.findViewById<TextView>(R.id.detail_header_title)
        titleView.text = shopItem.metadata.name
        val infoView = rootView.findViewById<InfoLabelView>(R.id.detail_header_info)
        infoView.setInfo(shopItem.infoModel)
        val featuresView = rootView.findViewById<TextView>(R.id.detail_header_features_list)
        featuresView.text = shopItem.metadata.description


        /* close button in the header */
        rootView.findViewById<ImageButton>(R.id.close_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Claims the shared gate and never returns it, so a second close tap during the
                // exit animation does nothing.
                if (canReceiveClicks.getAndSet(false)) {
                    destroyFragment()
                }
            }

        })

        // Price labels and the buy-button action are set before evaluatePricelabelVisibility,
        // which then settles which labels are visible.
        initializePriceLabels(rootView)

        /* need a fitted version of the screenshots */
        val viewport = this.viewportDimensions()
        // Side padding of the phone screenshot list, counted twice, once for each side, in pixels.
        val margins = this@ShopItemDetailsFragment.resources.getDimensionPixelSize(R.dimen.detail_screenshots_side_padding) * 2

        // Tablet: the viewport width minus the left column and its two paddings. Phone: the
        // viewport width minus both side paddings; for example, a 1080 px viewport with 48 px
        // padding gives 1080 - 96 = 984 px. Any other screen type gets 0.
        screenshotWidth = when (screenType) {
            ScreenType.TABLET -> {
                val columnWidth = resources.getDimension(R.dimen.detail_left_column_width)
                val columnMargins = resources.getDimension(R.dimen.detail_header_padding) * 2
                viewport.x - (columnWidth + columnMargins).toInt()
            }
            ScreenType.PHONE -> {
                viewport.x - (margins)
            }
            else -> 0
        }

        // Only tablets show a state icon in the header. Redeemable shows a plus icon, needsupdate
        // and incompatible show an update icon, and unlocked shows the owned icon on the checkbox
        // background; every other state hides the icon.
        if (screenType == ScreenType.TABLET) {
            val leftScroll = rootView.findViewById<View>(R.id.detail_left_scroll)
            // The left column's height is fixed to the viewport height.
            leftScroll.layoutParams.height = viewport.y
            val iconView = rootView.findViewById<ImageView>(R.id.detail_header_icon)
            when (shopItem.state) {
                IAPState.redeemable -> {
                    iconView.run {
                        setImageResource(R.drawable.plus_small_icon)
                        background = ContextCompat.getDrawable(this@ShopItemDetailsFragment.activity!!, R.drawable.shop_item_icon_redeem_background)
                    }
                }
                IAPState.needsupdate, IAPState.incompatible -> {
                    iconView.setImageResource(R.drawable.update_small_icon)
                    iconView.background = ContextCompat.getDrawable(this@ShopItemDetailsFragment.activity!!, R.drawable.shop_item_icon_redeem_background)
                }
                IAPState.unlocked -> {
                    iconView.setImageResource(R.drawable.owned_icon)
                    iconView.background = ContextCompat.getDrawable(this@ShopItemDetailsFragment.activity!!, R.drawable.shop_item_icon_checkbox_background)
                }
                else -> {
                    iconView.setVisibility(View.GONE)
                }
            }
        }

        rootView.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).run {
            // Only screenshot media reach the adapter; items of every other media type are
            // filtered out here.
            val media = shopItem.medias.filter { it.type == MediaType.screenshot }
            setAdapter(ShopDetailsMediaAdapter(media, screenshotWidth))
        }

        // Runs after initializePriceLabels so the final label visibility depends only on state and
        // the two price strings, whatever that method did to the labels.
        evaluatePricelabelVisibility(rootView)

        // Only list and map entries have a prepare step. DetailToDetailParams and NoParams build
        // the view without an entry animation.
        if (transitionParams is ListToDetailParams) {
            prepareListToDetailTransition(rootView)
        } else if (transitionParams is MapToDetailParam) {
            prepareMapToDetailTransition(rootView)
        }

        // Installed for every entry path; the listener itself only acts on phones.
        attachScrollListener(rootView)

        return rootView
    }



    /**
     * Always consumes the back press and closes through destroyFragment, so a hardware back also
     * plays the exit animation and posts DetailViewWillAnimateDownEvent.
     */
    override fun onBackButtonPressed(): Boolean {
        destroyFragment()
        return true
    }

    /**
     * Pushes the media list below the info block. On phones the margin is the block's measured
     * height plus a bottom gap, for example 600 + 24 = 624 px; elsewhere it is the side padding.
     * Because it reads measuredHeight, callers run it only after detail_info_container has been
     * laid out. It then makes the adapter rebind and the list redraw and relayout with the new
     * margin.
     */
    private fun updateMediaListDecorator() {
        val margin = when (screenType) {
            ScreenType.PHONE -> {
                this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).measuredHeight + this@ShopItemDetailsFragment.resources.getDimensionPixelOffset(R.dimen.detail_screenshots_margin_bottom)
            } else ->  {
            this@ShopItemDetailsFragment.resources.getDimensionPixelOffset(R.dimen.detail_screenshots_side_padding)
        }
        }

        this@ShopItemDetailsFragment.view!!.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).updateTopMargin(margin)
        this@ShopItemDetailsFragment.view!!.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).adapter?.notifyDataSetChanged()
        this@ShopItemDetailsFragment.view!!.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).invalidate()
        this@ShopItemDetailsFragment.view!!.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).requestLayout()

    }

    /**
     * On phones, the info block moves up with the media list. The listener adds each dy to a
     * running total and sets the block's translationY to minus that total until it passes the
     * block's height; after that the block stays parked at minus its height.
     */
    private fun attachScrollListener(root: ViewGroup) {
        if (screenType == ScreenType.PHONE) {
            val rv = root.findViewById<RecyclerView>(R.id.detail_media_list)
            rv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                // Running sum of vertical scroll deltas since the listener was attached; it is
                // never reset.
                var currentScroll = 0
                // True once the block has been parked at -infoOffset, so the out-of-range branch
                // writes translationY once, not on every scroll event.
                var isScrolledOut = false

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    currentScroll += dy

                    // The height is read again on every scroll, so the threshold follows any later
                    // change in the info block's size.
                    val infoOffset = this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).measuredHeight

                    // For example, with a 500 px info block, a total scroll of 200 gives
                    // translationY -200, while a total of 700 parks the block at -500. Further
                    // scrolling that stays above 500 changes nothing.
                    if (currentScroll > infoOffset) {
                        if (!isScrolledOut) {
                            isScrolledOut = true
                            this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).translationY = (0 - infoOffset).toFloat()
                            this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).requestLayout()
                        }
                    } else if (currentScroll <= infoOffset) {
                        if (isScrolledOut) {
                            isScrolledOut = false
                        }
                        // Below the threshold the block tracks the scroll exactly, which also
                        // moves it back down when the list scrolls toward the top.
                        this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).translationY = (0 - currentScroll).toFloat()
                        this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).requestLayout()
                    }
                }
            })
        }
    }

    /**
     * List and map transitions animate out before the back stack is popped; any other transition
     * type pops it at once.
     */
    private fun destroyFragment() {
        // Listeners learn of the close before any exit animation starts. They receive an empty id
        // when productId is null.
        storeBus.post(DetailViewWillAnimateDownEvent(productId ?: ""))
        // Undoes the routing set up in onCreate, so ShopActivity stops calling onBackButtonPressed
        // on this fragment.
        if (activity is ShopActivity) {
            (activity as ShopActivity).setBackButtonListener(null)
        }
        if (transitionParams is ListToDetailParams ) {
            // popBackStack runs from the animation's end callback, so the view stays on screen
            // until the shrink finishes.
            animateToList { fragmentManager?.popBackStack() }
        } else if (transitionParams is MapToDetailParam) {
            animateToMap { fragmentManager?.popBackStack() }
        } else {
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Posts a detail-click analytics event carrying the action name and the pack id. The
     * buy-button handlers pass "buy", "redeem", "update" or "updateAppVersion" to match the branch
     * they take.
     */
    fun trackButtonClick(source: String) {
        val event = AnalyticsEvent.STORE_DETAIL_CLICK
        val extras = mapOf("icon type" to source,
                "icon name" to shopItem.packId)
        storeBus.post(AnalyticsEvent(event, extras))
    }
    /**
     * Chooses the price text and the buy-button action from the item's IAPState. Locked,
     * redeemable, incompatible and needsupdate each get a click listener; any other state gets
     * none. setMode at the end sets the button's look for every state.
     */
    private fun initializePriceLabels(root: ViewGroup) {
        val buyButton = root.findViewById<BuyButton>(R.id.detail_header_buy_button)

        when (shopItem.state) {
            IAPState.locked -> {
                val priceLabelOriginal = root.findViewById<TextView>(R.id.detail_header_price_label_original)
                priceLabelOriginal.text = shopItem.formattedPrice
                priceLabelOriginal.invalidate()
                priceLabelOriginal.requestLayout()

                // The baseline price appears struck through and in the inactive color only when it
                // is non-blank and differs from the current price. For example, formatted "1.99"
                // with baseline "2.99" shows "2.99" struck through.
                if (shopItem.baselinePrice.isNotBlank() && shopItem.formattedPrice != shopItem.baselinePrice) {
                    logDebug(TAG, "Setting baseline priceMicros: ${shopItem.baselinePrice}!")
                    val baselinePriceLabel = SpannableString(shopItem.baselinePrice)
                    baselinePriceLabel.setSpan(StrikethroughSpan(), 0, baselinePriceLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    baselinePriceLabel.setSpan(ForegroundColorSpan(R.color.shop_item_pricelabel_color_inactive.getColor(context!!.resources)), 0, baselinePriceLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val priceLabelBaseline = root.findViewById<TextView>(R.id.detail_header_price_label_baseline)
                    priceLabelBaseline.text = baselinePriceLabel
                    priceLabelBaseline.invalidate()
                    priceLabelBaseline.requestLayout()

                }

                // Each buy-button handler claims the shared gate, runs its action, then schedules
                // the gate to reopen after 40 ms. The purchase itself is additionally guarded by
                // isPurchasing.
                buyButton.setOnClickListener {
                    if (canReceiveClicks.getAndSet(false)) {
                        trackButtonClick("buy")
                        launchPurchaseFlow()
                        enableButtonClicksInANotTooDistantFuture()
                    }
                }
            }
            IAPState.redeemable -> {
                val priceLabelOriginal = root.findViewById<View>(R.id.detail_header_price_label_original)
                priceLabelOriginal.visibility = View.GONE

                buyButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (canReceiveClicks.getAndSet(false)) {
                            trackButtonClick("redeem")
                            // The redeem target is the standalone package derived from this child
                            // product's id.
                            launchRedeemFlow(standalonePackageNameForChildProductId(shopItem.productId))
                            enableButtonClicksInANotTooDistantFuture()
                        }
                    }
                })
            }
            IAPState.incompatible -> {
                val priceLabelOriginal = root.findViewById<View>(R.id.detail_header_price_label_original)
                priceLabelOriginal.visibility = View.GONE

                buyButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (canReceiveClicks.getAndSet(false)) {
                            trackButtonClick("updateAppVersion")
                            // An incompatible item can only show the update dialog for the current
                            // app; no purchase or redeem is attempted.
                            val dialog = LifeUpdateWorldToPurchaseDialog(activity!!)
                            dialog.show()
                            enableButtonClicksInANotTooDistantFuture()
                        }
                    }
                })

            }
            IAPState.needsupdate -> {
                val priceLabelOriginal = root.findViewById<View>(R.id.detail_header_price_label_original)
                priceLabelOriginal.visibility = View.GONE

                buyButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (canReceiveClicks.getAndSet(false)) {
                            trackButtonClick("update")
                            // When no update info exists for the standalone package, the tap only
                            // logs, but the gate still reopens below.
                            val packageData = standaloneUpdateInfoForPackageName(standalonePackageNameForChildProductId(shopItem.productId))
                            if (packageData == null) {
                                logDebug(TAG, "Failed to get UpdateStandaloneInfo for product: ${shopItem.productId}, standalone: ${standalonePackageNameForChildProductId(shopItem.productId)}")
                            } else {
                                logDebug(TAG, "Will pop updateinfo: $packageData")
                                val dialog = LifeUpdateStandaloneDialog(activity!!, packageData)
                                dialog.show()
                            }
                            enableButtonClicksInANotTooDistantFuture()
                        }
                    }
                })
            }
            else -> {
            }
        }

        // Runs after the listeners are attached, for every state, including those that received no
        // listener.
        buyButton.setMode(shopItem.state)

    }

    /**
     * Reopens the tap gate 40 ms later inside the lifecycle scope. If the fragment is destroyed
     * first, cancelling the scope skips the reset.
     */
    private fun enableButtonClicksInANotTooDistantFuture() {
        scope.async {
            delay(40)
            canReceiveClicks.set(true)
        }
    }

    /**
     * Looks up the installed standalone package, picks the first activity whose class name ends in
     * StandaloneRedeemActivity, and starts it for a result. If no such activity is found, nothing
     * is launched and no message is shown.
     */
    private fun launchRedeemFlow(bundleid: String) {
        logDebug(TAG, "launchRedeemFlow($bundleid)")
        // With no activity there is no package manager to query and nothing to launch from, so the
        // method logs and returns.
        if (activity == null) {
            logDebug(TAG, "launchRedeemFlow($bundleid) -> Activity is null, let's not do this.")
            return
        }
        // The outbound-link analytics event is posted before the lookup, so it is recorded even
        // when no redeem activity is found.
        val event = AnalyticsEvent.STORE_OUTBOUND_LINK
        val extras = mapOf("icon name" to "update",
                "playset name" to shopItem.packId)
        storeBus.post(AnalyticsEvent(event, extras))
        val packageManager = activity?.packageManager
        val packageInfo = packageManager?.getPackageInfo(bundleid, PackageManager.GET_ACTIVITIES)
        val redeemActivity = packageInfo?.activities?.firstOrNull { it.name.endsWith("StandaloneRedeemActivity") }
        if (redeemActivity != null) {
            logDebug(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")
            val name = ComponentName(redeemActivity.applicationInfo.packageName, redeemActivity.name)
            // An explicit launcher intent for that one component. The result comes back to the
            // activity under REDEEM_RESULT_CODE.
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            i.component = name
            // ShopActivity posts the redeem result on storeBus (sticky), so the fragment listens there.
            if (!storeBus.isRegistered(this)) {
                // The isRegistered check matters because EventBus rejects registering a subscriber
                // that is already registered, which it normally is from onResume.
                storeBus.register(this)
            }
            activity?.startActivityForResult(i, ShopActivity.REDEEM_RESULT_CODE)
        }
    }

    /**
     * Handles the sticky redeem result. The sticky event is removed first so that the next
     * onResume does not deliver the same result again. Code 200 counts as success; any other code
     * shows the shared purchase-error dialog.
     */
    @Subscribe(sticky = true)
    fun onRedeemResult(event: OnRedeemResult) {
        storeBus.removeStickyEvent(event)
        logDebug(TAG, "Received onRedeemResult: $event")
        if (event.code == 200) {
            val bundleid = standalonePackageNameForChildProductId(shopItem.productId)
            // On success, the unlocked scenes are refreshed, the redeemed child packs are unlocked
            // in local storage, the button switches to unlocked and a result dialog is shown.
            // These steps run in order inside the lifecycle scope and stop if the fragment is
            // destroyed.
            scope.launch {
                /* refresh the unlocked scenes */
                ShopManager.getInstance(activity!!.application).refreshUnlockedScenes()
                /* unlock the redeemed child packs in the local data store */
                val localManager = LocalDataManager.getInstance(activity!!.application)
                localManager.unlockRedeemedChildpacksLocally(bundleid)
                /* any more redeems left? */
                val hasMoreActionPaths = localManager.redeemableApps().values.any { it == IAPState.redeemable || it == IAPState.needsupdate }
                // Only the button changes; shopItem keeps its earlier state, so other state-based
                // parts of this screen are not redrawn.
                view!!.findViewById<BuyButton>(R.id.detail_header_buy_button).setMode(IAPState.unlocked)
                val packageData = standaloneUpdateInfoForPackageName(bundleid)
                val dialog = LifeRedeemResultDialog(activity!!, packageData!!, hasMoreActionPaths)
                dialog.setListener(object : OnLifeRedeemDialogListener {
                    override fun onHideDialog() {
                        // When more redeems remain, onHideDialog leaves the dialog on screen;
                        // otherwise it hides it.
                        if (!hasMoreActionPaths) {
                            dialog.hide()
                        }
                    }
                })

                dialog.show()
            }

        } else {
            // Failures use the same error dialog as purchases.
            LifeDialogManager.getInstance().showDialog(activity!!, DialogType.PURCHASE_ERROR, AnimationType.SLIDE_UP, false)
        }
    }

    /**
     * Sends the stored token as the profile id, along with the product id, the sku and the mapped
     * error name.
     */
    private fun trackPurchaseError(productId: String, sku: String, error: AnalyticsPurchaseErrors) {
        val token = LocalDataManager.getInstance(activity!!.application).getToken()
        val errorMap = mapOf("profile id" to token,
            "product id" to productId,
            "sku" to sku ,
            "error code" to error.toString())
            storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_PURCHASE_ERROR, errorMap))
    }

    /**
     * On every call it shows a loading dialog and posts the outbound-link analytics and
     * WillLaunchPurchaseFlowEvent. Only when no purchase is already in progress does it ask the
     * store and handle the result in the lifecycle scope. A repeat call while a purchase runs
     * returns after those posts.
     */
    fun launchPurchaseFlow() {
        logDebug(TAG, "launchPurchaseFlow() -> Product id: $productId. Is purchasing: $isPurchasing")
        val dialog = LifePurchaseResultDialog(activity!!)
        dialog.presentLoadMessage()
        val extras = mapOf("icon name" to "buy",
                "playset name" to shopItem.packId)
        val event = AnalyticsEvent.STORE_OUTBOUND_LINK
        storeBus.post(AnalyticsEvent(event, extras))
        storeBus.post(WillLaunchPurchaseFlowEvent())
        // getAndSet checks and claims in one atomic step: the first caller sees false and
        // continues, and later callers see true and return.
        if (isPurchasing.getAndSet(true)) {
            return
        }
        // The IAP manager is fetched before the coroutine starts, while the activity is still
        // known to be attached.
        val iapManager = getIAPManager(activity!!.application)
        scope.launch {
            logDebug(TAG, "launchPurchaseFlow() -> requestPurchase($productId, activity)")
            // The store is asked for the sku it was queried with in ShopManager.getShopContent.
            val purchaseResult = iapManager.requestPurchase(shopItem.sku, activity!!)
            // Cleared as soon as the store answers and before server registration, so the guard
            // covers only the store flow itself.
            isPurchasing.set(false)
            when (purchaseResult) {
                is PurchaseSuccess -> {
                    registerPurchaseOnServer(purchaseResult, dialog)
                }
                is PurchaseFailed -> {
                    logDebug(TAG, "launchPurchaseFlow() -> We have PurchaseFailed from IAP manager: $purchaseResult")
                    // Store codes are reduced to analytics categories. TIMED_OUT, FAILED and any
                    // code not listed become Unknown, and INVALID_PURCHASE and NOT_IMPLEMENTED
                    // both become ProductUnavailable.
                    val analyticsError = when(purchaseResult.errorCode) {
                        PurchaseResponseCodes.ALREADY_OWNED -> AnalyticsPurchaseErrors.AlreadyPurchased
                        PurchaseResponseCodes.TIMED_OUT -> AnalyticsPurchaseErrors.Unknown
                        PurchaseResponseCodes.FAILED -> AnalyticsPurchaseErrors.Unknown
                        PurchaseResponseCodes.INVALID_PURCHASE -> AnalyticsPurchaseErrors.ProductUnavailable
                        PurchaseResponseCodes.INVALID_SIGNATURE -> AnalyticsPurchaseErrors.SignatureInvalid
                        PurchaseResponseCodes.NOT_IMPLEMENTED -> AnalyticsPurchaseErrors.ProductUnavailable
                        PurchaseResponseCodes.NOT_READY -> AnalyticsPurchaseErrors.PurchasingUnavailable
                        PurchaseResponseCodes.CANCEL ->AnalyticsPurchaseErrors.UserCancelled
                        else -> AnalyticsPurchaseErrors.Unknown
                    }
                    trackPurchaseError(shopItem.productId, shopItem.sku, analyticsError)
                    // A user cancel closes the dialog quietly, and every other failure switches it
                    // to the error message; both cases are still tracked as purchase errors.
                    if (purchaseResult.errorCode == PurchaseResponseCodes.CANCEL) {
                        dialog.hide()
                    } else {
                        dialog.presentErrorMessage()
                    }
                }
                else -> Unit
            }

            // Posted once the result has been handled, which on success is after server
            // registration finishes. A call that returned early on isPurchasing posts only the
            // Will event.
            storeBus.post(DidLaunchPurchaseFlowEvent())
        }
    }

    /**
     * Claims the purchase with the shop server and then finalizes it with the store. On server
     * success the receipt is fulfilled with true, the unlocks are stored, shop content is
     * refreshed, analytics and a sticky unlock event are posted, and the dialog shows success. On
     * failure the receipt is fulfilled with false and the dialog shows an error.
     */
    suspend fun registerPurchaseOnServer(success: PurchaseSuccess, dialog: LifePurchaseResultDialog) {
        val lifeService = LifeServiceFactory.getLifeService(activity!!.application, LocalDataManager.getInstance(activity!!.application).currentShopEnv())
        // Only SUCCESS and ALREADY_OWNED responses are sent to the server. Any other code becomes
        // a local Failure and takes the failure branch without a network call.
        val serverResult =  if (success.response == PurchaseResponseCodes.ALREADY_OWNED || success.response == PurchaseResponseCodes.SUCCESS) {
            // The request pairs this screen's product id with the product id from the store
            // receipt and wraps the store name, order id and payload as the receipt.
            val request = RegisterProductRequest(productId!!, success.receipt.productId,
                    ProductReceipt(success.storeName, success.receipt.orderId, success.receipt.payload))
            lifeService.claimProduct(request)
        } else {
            Failure(Exception("Bad Purchase response code: ${success.response}"))
        }

        when (serverResult) {
            is Success<*> -> {
                // A Success here is expected to carry a RegisterProductResponse; any other payload
                // type would throw a ClassCastException at this cast.
                val registerResponse = serverResult.data as RegisterProductResponse
                /* some checks */
                if (shopItem.packId != registerResponse.packId) {
                    logWarning(TAG, "launchPurchaseFlow() -> Local and server pack id does not match")
                } else if (registerResponse.scenes.isEmpty() && registerResponse.content.isEmpty()) {
                    logWarning(TAG, "Nothing was unlocked? Response: $registerResponse")
                }
                /* fulfill purchase */
                val iapManager = getIAPManager(activity!!.application)
                // Fulfilment with true happens before the unlocks are written locally.
                iapManager.fulfillPurchase(success.receipt, true)

                /* store the unlocks locally */
                LocalDataManager.getInstance(activity!!.application).appendUnlockedScenes(ScenesResponse(registerResponse.scenes, registerResponse.content))
                /* refresh local data */
                ShopManager.getInstance(activity!!.application).getShopContent(true, false, null)

                // The playset info uses the local pack id, while the event's playset name uses the
                // id returned by the server.
                val packId = shopItem.packId

                val event = AnalyticsEvent.STORE_CONTENT_UNLOCK
                val extras = mapOf("playset name" to registerResponse.packId,
                        "context" to "purchase",
                        "playset info" to analyticsPlaysetInfo(packId, viewModel.getShopContent().packs))
                storeBus.post(AnalyticsEvent(event, extras))




                // Sticky, so subscribers that register after this post still receive the unlocked
                // scenes and content.
                storeBus.postSticky(OnContentHasBeenUnlocked(registerResponse.scenes, registerResponse.content))


                dialog.presentSuccessMessage()

            }
            is Failure -> {
                logDebug(TAG, "launchPurchaseFlow() -> Failed to register on the server. Message: ${serverResult.exception.message}, Exception: ${serverResult.exception}")
                val iapManager = getIAPManager(activity!!.application)
                // A server failure still finalizes the store receipt, passing false instead of
                // true.
                iapManager.fulfillPurchase(success.receipt, false)
                // Tracked as NotServerValidated whatever the underlying exception was; the
                // exception is only logged.
                trackPurchaseError(shopItem.productId, shopItem.sku, AnalyticsPurchaseErrors.NotServerValidated)
                dialog.presentErrorMessage()
            }

        }
    }

    /**
     * Closing after a map entry uses the same shrink-and-fade as the list exit.
     */
    private fun animateToMap(then: () -> Unit) {
        animateToList(then)
    }

    /**
     * Shrinks the whole view to 40% about its center while fading it from opaque to transparent,
     * with 220 ms set on the whole set. fillAfter keeps the shrunk frame on screen until `then`
     * runs from the scale animation's end callback.
     */
    private fun animateToList(then: () -> Unit) {
        val animationSet = AnimationSet(true)

        val animation = ScaleAnimation(1f, 0.4f, 1f, 0.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
        animation.setFillAfter(true)
        animation.setInterpolator(OvershootInterpolator())
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                then()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        animationSet.addAnimation(animation)
        animationSet.addAnimation(AlphaAnimation(1f, 0f))
        animationSet.setDuration(220)

        this@ShopItemDetailsFragment.view?.startAnimation(animationSet)
    }

    /**
     * Finishes the map entry. It loads the header image and the screenshots, fades in the close
     * button, header image and info content over 300 ms, and sets the price labels to the same
     * visibility rules that evaluatePricelabelVisibility uses.
     */
    private fun onMapToDetailTransitionComplete(root: ViewGroup) {
        // These visibility reads feed only the debug log below.
        val originalPriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_original).visibility.visibilityToString()
        val baselinePriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility.visibilityToString()
        logDebug(TAG, "onMapToDetailTransitionComplete() -> original = $originalPriceVisibility, baseline: $baselinePriceVisibility")

        if (screenType == ScreenType.PHONE) {
            // On phones the media-list margin is recalculated after the info block's next layout,
            // because making its content visible changes its measured height. The listener removes
            // itself so it fires only once.
            this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    updateMediaListDecorator()
                }
            })
        }

        // Uses the first thumbnail URL when the item has any thumbnails.
        val imageUrl = if (shopItem.thumbnails.isNotEmpty()) shopItem.thumbnails.first().url else ""
        Glide
                .with(this)
                .load(imageUrl)
                .into(root.findViewById<ImageView>(R.id.detail_header_image))

        loadMediaViews()

        val transition = TransitionSet()
        transition.addTransition(Fade())
        transition.setOrdering(TransitionSet.ORDERING_TOGETHER)
                .setInterpolator(LinearInterpolator())
                .setDuration(300)


        // beginDelayedTransition records the current state, so each visibility change made after
        // it in this method is animated by the fade.
        TransitionManager.beginDelayedTransition(root, transition)
        /* show close button */
        this@ShopItemDetailsFragment.view!!.findViewById<ScaleableImageButton>(R.id.close_button).visibility = View.VISIBLE

        if (!shouldShowFeatures) {
            if (screenType == ScreenType.TABLET) {
                this@ShopItemDetailsFragment.view!!.findViewById<FrameLayout>(R.id.detail_header_image_container).visibility = View.VISIBLE
            }
            this@ShopItemDetailsFragment.view!!.findViewById<ImageView>(R.id.detail_header_image).visibility = View.VISIBLE
            val container = this@ShopItemDetailsFragment.view!!.findViewById<LinearLayout>(R.id.detail_header_phone_left)
            container?.children?.forEach  {
                it.visibility = View.VISIBLE
                it.requestLayout()
            }
            transition.excludeChildren(R.id.detail_header_features_title, true)
        } else {
            this@ShopItemDetailsFragment.view!!.findViewById<ImageView>(R.id.detail_header_image).visibility = View.VISIBLE

            this@ShopItemDetailsFragment.view!!.findViewById<ImageView>(R.id.detail_header_image).invalidate()

            val infoContainer = root.findViewById<ViewGroup>(R.id.detail_info_container)
            // Every child except the header image becomes visible; the image was made visible just
            // above.
            infoContainer.children.filter { it.id != R.id.detail_header_image }.forEach {
                it.visibility = View.VISIBLE
                it.invalidate()
                it.requestLayout()
            }

        }
        val priceLabelOriginal = root.findViewById<View>(R.id.detail_header_price_label_original)
        // After a transition only locked items show the original price, as in
        // evaluatePricelabelVisibility.
        val originalVisibility = if (shopItem.state == IAPState.locked)  View.VISIBLE else View.GONE
        priceLabelOriginal.visibility = originalVisibility
        priceLabelOriginal.invalidate()
        priceLabelOriginal.requestLayout()

        val priceLabelBaseline = root.findViewById<View>(R.id.detail_header_price_label_baseline)
        // A baseline label that is GONE stays hidden; in any other state it becomes VISIBLE.
        if (priceLabelBaseline.visibility != View.GONE) {
            priceLabelBaseline.visibility = View.VISIBLE
        }
        priceLabelBaseline.invalidate()
        priceLabelBaseline.requestLayout()


        // Requests a new layout for the close button after it was made visible above.
        this@ShopItemDetailsFragment.view!!.findViewById<ScaleableImageButton>(R.id.close_button).requestLayout()
    }

    /**
     * Sets the starting visibility of the two price labels from the item's state and prices. The
     * baseline is hidden when it is empty or equal to the formatted price; for example, formatted
     * "0.99" with baseline "0.99" gives GONE, while "0.99" with "1.99" gives VISIBLE.
     */
    private fun evaluatePricelabelVisibility(root: ViewGroup) {
        logDebug(TAG, "evaluatePricelabelVisibility() -> ${shopItem.state}, formatted: ${shopItem.formattedPrice}, baseline: ${shopItem.baselinePrice}")
        val originalPriceLabel = root.findViewById<TextView>(R.id.detail_header_price_label_original)
        // Shows the original price only for locked items, as the transition completions later do.
        val originalVisibility = if (shopItem.state == IAPState.locked) View.VISIBLE else View.GONE
        originalPriceLabel.setVisibility(originalVisibility)

        val baselinePriceLabel = root.findViewById<TextView>(R.id.detail_header_price_label_baseline)
        // This test uses isEmpty, while initializePriceLabels sets the baseline text only when it
        // is not blank.
        val baselineVisibility = if (shopItem.baselinePrice.isEmpty() || shopItem.baselinePrice == shopItem.formattedPrice) View.GONE else View.VISIBLE
        baselinePriceLabel.setVisibility(baselineVisibility)
    }

    /**
     * Called from the completion steps, so screenshot images are requested after the entry
     * animation rather than during it. The cast relies on onCreateView having installed a
     * ShopDetailsMediaAdapter.
     */
    private fun loadMediaViews() {
        /* this will trigger actual image loading in the adapter */
        val mediaView = this@ShopItemDetailsFragment.view!!.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list)
        (mediaView.adapter as ShopDetailsMediaAdapter).loadImages()
    }


    /**
     * Finishes the list entry. The header image was already loaded by Glide in the prepare step,
     * so this loads only the screenshots, then fades in the close button, the info content and the
     * price labels over 300 ms.
     */
    private fun onListToDetailTransitionComplete(root: ViewGroup) {
        loadMediaViews()

        // Same one-shot layout hook as in the map completion: the media-list margin is
        // recalculated after the info block is laid out with its content visible.
        if (screenType == ScreenType.PHONE) {
            this@ShopItemDetailsFragment.view!!.findViewById<View>(R.id.detail_info_container).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    updateMediaListDecorator()
                }
            })
        }
        val transition = TransitionSet()
        transition.addTransition(Fade())
        transition.setOrdering(TransitionSet.ORDERING_TOGETHER)
                .setInterpolator(LinearInterpolator())
                .setDuration(300)
        // The listener only logs the final price-label visibility; it does not change any views.
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                val originalPriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_original).visibility.visibilityToString()
                val baselinePriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility.visibilityToString()
                logDebug(TAG, "onListToDetailTransitionComplete() -> Transition over: original = $originalPriceVisibility, baseline: $baselinePriceVisibility")
            }

            override fun onTransitionResume(transition: Transition?) {
            }

            override fun onTransitionPause(transition: Transition?) {
            }

            override fun onTransitionCancel(transition: Transition?) {
            }

            override fun onTransitionStart(transition: Transition?) {
            }

        })
        // The media list is left out of the fade so it does not fade with the rest.
        transition.excludeChildren(R.id.detail_media_list, true)

        // Features views are excluded only when shouldShowFeatures is false.
        if (!shouldShowFeatures) {
            transition.excludeChildren(R.id.detail_header_features_title, true)
            transition.excludeChildren(R.id.detail_header_features_list, true)
        }

        // Visibility changes after this call are captured as the fade's end state.
        TransitionManager.beginDelayedTransition(root, transition)
        /* show close button */
        this@ShopItemDetailsFragment.view!!.findViewById<ScaleableImageButton>(R.id.close_button).visibility = View.VISIBLE
        val infoContainer = root.findViewById<ViewGroup>(R.id.detail_info_container)
        // The header image is skipped here because it is already visible from the entry
        // transition.
        infoContainer.children.filter { it.id != R.id.detail_header_image }.forEach {
            it.visibility = View.VISIBLE
            it.invalidate()
            it.requestLayout()
        }
        val priceLabelOriginal = root.findViewById<View>(R.id.detail_header_price_label_original)
        val originalVisibility = if (shopItem.state == IAPState.locked) View.VISIBLE else View.GONE
        priceLabelOriginal.visibility = originalVisibility
        priceLabelOriginal.invalidate()
        priceLabelOriginal.requestLayout()

        val priceLabelBaseline = root.findViewById<View>(R.id.detail_header_price_label_baseline)
        // Unlike the map completion, here the relayout is requested only when the baseline label
        // is not GONE.
        if (priceLabelBaseline.visibility != View.GONE) {
            priceLabelBaseline.visibility = View.VISIBLE
            priceLabelBaseline.invalidate()
            priceLabelBaseline.requestLayout()
        }


        this@ShopItemDetailsFragment.view!!.findViewById<ScaleableImageButton>(R.id.close_button).requestLayout()
    }

    /**
     * Sets up the start frame for the map entry. The container fills the viewport, the viewport
     * becomes a startWidth square centered on the tapped map point, the header image is hidden,
     * and the info layer loses its padding with all its other children invisible.
     * runMapToDetailTransition then runs just before the next draw, once this layout has been
     * measured.
     */
    private fun prepareMapToDetailTransition(root: ViewGroup) {
        // These visibility reads feed only the debug log below.
        val originalPriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_original).visibility.visibilityToString()
        val baselinePriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility.visibilityToString()
        logDebug(TAG, "prepareMapToDetailTransition() -> original = $originalPriceVisibility, baseline: $baselinePriceVisibility")

        // The callers check the type first, so normally only a MapToDetailParam reaches this
        // point; any other type logs a warning and returns.
        val params: MapToDetailParam = if (transitionParams is MapToDetailParam) {
            (transitionParams as MapToDetailParam)
        } else {
            logWarning(TAG, "Invalid TransitionParams. Can't perform prepareListToDetailTransition with ${transitionParams::class.java.simpleName} params")
            return
        }
        val viewport: ViewGroup = root.findViewById(R.id.detail_viewport)
        val img: ImageView = root.findViewById(R.id.detail_header_image)
        val layer: ViewGroup = root.findViewById(R.id.detail_info_container)

        // The root becomes visible here, so the first drawn frame is already the small square at
        // the tap point.
        root.visibility = View.VISIBLE
        viewport.visibility = View.VISIBLE

        val container = when (screenType) {
            ScreenType.TABLET -> root.findViewById<ViewGroup>(R.id.detail_static_width_container)
            else -> root.findViewById<ViewGroup>(R.id.detail_container)
        }

        val viewportDimensions = this@ShopItemDetailsFragment.viewportDimensions()
        // The starting square's edge length in pixels, used for both its width and height.
        val startWidth = this@ShopItemDetailsFragment.resources.getDimensionPixelSize(R.dimen.map_to_detail_start_width)

        img.visibility = View.INVISIBLE
        container.layoutParams.width = viewportDimensions.x
        container.layoutParams.height = viewportDimensions.y

        // For example, an origin of (400, 900) with a 120 px startWidth gives a 120×120 square
        // with margins 340 and 840, so the square is centered on the tap.
        viewport.layoutParams.width = startWidth
        viewport.layoutParams.height = startWidth

        logDebug(TAG, "prepareMapToDetailTransition() -> startWidth: $startWidth")

        (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = params.originParam.x - (startWidth / 2)
        (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = params.originParam.y - (startWidth / 2)

        // Padding is removed for the start frame; the run step restores it, so the padding change
        // is animated with the rest.
        layer.setPadding(0,0,0,0)
        layer.children.filter { it.id != R.id.detail_header_image }.forEach {
            it.visibility = View.INVISIBLE
            it.requestLayout()
        }



        // Waiting for pre-draw ensures the start geometry has been laid out before the transition
        // records it.
        viewport.doOnPreDraw { runMapToDetailTransition(root) }
    }

    /**
     * Grows the viewport from the map point to full size. beginDelayedTransition records the small
     * start frame; the method then sets the end geometry (zero margins, MATCH_PARENT, header image
     * at detail_header_image_size, padding restored). ChangeBounds, ChangeClipBounds and
     * ChangeImageTransform animate between the two over list_to_detail_duration, and
     * onTransitionEnd hands off to onMapToDetailTransitionComplete.
     */
    fun runMapToDetailTransition(root: ViewGroup) {
        val originalPriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_original).visibility.visibilityToString()
        val baselinePriceVisibility = root.findViewById<View>(R.id.detail_header_price_label_baseline).visibility.visibilityToString()
        logDebug(TAG, "runMapToDetailTransition() -> original = $originalPriceVisibility, baseline: $baselinePriceVisibility")

        val viewport: ViewGroup = root.findViewById(R.id.detail_viewport)
        val img: ImageView = root.findViewById(R.id.detail_header_image)
        val layer: ViewGroup = root.findViewById(R.id.detail_info_container)
        val imgContainer = when (screenType) {
            ScreenType.TABLET -> root.findViewById<ViewGroup>(R.id.detail_header_image_container)
            else -> null
        }

        // If the info block is already laid out and no layout is pending, its height is valid and
        // the margin is set now; otherwise the update waits for its next layout change.
        if (ViewCompat.isLaidOut(layer) && !layer.isLayoutRequested) {
            updateMediaListDecorator()
        } else {
            layer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    updateMediaListDecorator()
                }
            })
        }

        root.visibility = View.VISIBLE
        viewport.visibility = View.VISIBLE
        // Only tablets have this container; on phones imgContainer is null and this line does
        // nothing.
        imgContainer?.visibility = View.VISIBLE

        val transition = TransitionSet()
        transition.addTransition(ChangeBounds()).addTransition(ChangeClipBounds())
                .addTransition(ChangeImageTransform()
                        .addTarget(img))
        // Bounds, clip and image transforms run at the same time.
        transition.ordering = TransitionSet.ORDERING_TOGETHER
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                onMapToDetailTransitionComplete(root)
            }

            override fun onTransitionResume(transition: Transition?) {
            }

            override fun onTransitionPause(transition: Transition?) {
            }

            override fun onTransitionCancel(transition: Transition?) {
            }

            override fun onTransitionStart(transition: Transition?) {
            }

        })


        transition.interpolator = AccelerateDecelerateInterpolator()
        // Uses the same duration resource as the list entry, so both entries take equally long.
        transition.duration = this@ShopItemDetailsFragment.resources.getInteger(R.integer.list_to_detail_duration).toLong()

        /* notify the world of the forthcoming event */
        storeBus.post(DetailViewWillAnimateUpEvent(productId ?: ""))
        // All geometry set after this call forms the transition's end state; anything changed
        // before it belongs to the start frame.
        TransitionManager.beginDelayedTransition(root, transition)

        // The header image's final square size; the image grows to it from its start size.
        val imageSize = resources.getDimensionPixelSize(R.dimen.detail_header_image_size)

        img.layoutParams.width = imageSize
        img.layoutParams.height = imageSize
        img.translationX = 0f
        img.translationY = 0f
        img.requestLayout()

        (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = 0
        (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = 0
        // MATCH_PARENT together with the zeroed margins makes the viewport fill its parent at the
        // end of the animation.
        viewport.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        viewport.layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT


        // Restores the padding removed in the prepare step, so the content ends inset by
        // detail_header_padding on all sides.
        val padding = resources.getDimensionPixelSize(R.dimen.detail_header_padding)
        layer.setPadding(padding, padding, padding, padding)

        // On tablets the left column is given its fixed width as part of the end state.
        if (screenType == ScreenType.TABLET) {
            val leftScrollView = root.findViewById<ViewGroup>(R.id.detail_left_scroll)
            leftScrollView.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
        }

        imgContainer?.invalidate()
        viewport.invalidate()
        img.invalidate()
        root.invalidate()

        imgContainer?.requestLayout()
        viewport.requestLayout()
        img.requestLayout()
        root.requestLayout()

        if (screenType == ScreenType.TABLET) {
            val leftScrollView = root.findViewById<ViewGroup>(R.id.detail_left_scroll)
            leftScrollView.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
        }

    }

    /**
     * Places the viewport over the tapped list cell, sizes the header image to the cell plus its
     * frame, and hides the rest of the layer; the run step then waits for Glide, so the image is
     * already present in the start frame.
     */
    private fun prepareListToDetailTransition(root: ViewGroup) {
        // Any type other than ListToDetailParams logs a warning and returns, leaving the root
        // INVISIBLE as onCreateView set it.
        val params: ListToDetailParams = if (transitionParams is ListToDetailParams) { (transitionParams as ListToDetailParams) } else {
            logWarning(TAG, "Invalid TransitionParams. Can't perform prepareListToDetailTransition with ${transitionParams::class.java.simpleName} params")
            return
        }
        val viewport: ViewGroup = root.findViewById(R.id.detail_viewport)
        val img: ImageView = root.findViewById(R.id.detail_header_image)
        val layer: ViewGroup = root.findViewById(R.id.detail_info_container)

        val container = when (screenType) {
            ScreenType.TABLET -> root.findViewById<ViewGroup>(R.id.detail_static_width_container)
            else -> root.findViewById<ViewGroup>(R.id.detail_container)
        }

        val viewportDimensions = this@ShopItemDetailsFragment.viewportDimensions()
        // Width of the frame border around the header image, in pixels.
        val imageFrameSize = resources.getDimensionPixelSize(R.dimen.detail_header_image_frame)
        container.layoutParams.width = viewportDimensions.x
        container.layoutParams.height = viewportDimensions.y



        // On phones the frame border is added on every side: x - frame, and width w + 2·frame. For
        // example, a cell at (100, 300) measuring 200×200 with a 10 px frame gives margins 90 and
        // 290 and a 220×220 viewport. On tablets the origin shifts the same way but the size grows
        // by only one frame. Other screen types keep the layout values from the XML.
        when (screenType) {
            ScreenType.PHONE -> {
                (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = params.imageParams.x - imageFrameSize
                (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = params.imageParams.y - imageFrameSize
                viewport.layoutParams.width = (params.imageParams.w + (imageFrameSize * 2))
                viewport.layoutParams.height = (params.imageParams.h + (imageFrameSize * 2))
            }
            ScreenType.TABLET -> {
                    (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = params.imageParams.x - imageFrameSize
                    (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = params.imageParams.y - imageFrameSize
                    viewport.layoutParams.width = (params.imageParams.w + imageFrameSize)
                    viewport.layoutParams.height = (params.imageParams.h + imageFrameSize)

            }
            else -> {
            }
        }

        layer.setPadding(0,0,0,0)
        // The image starts at the cell size plus the frame on both sides, matching the phone
        // viewport, so the run step can animate it down to detail_header_image_size.
        img.layoutParams.width = (params.imageParams.w + (imageFrameSize * 2))
        img.layoutParams.height = (params.imageParams.h + (imageFrameSize * 2))
        img.requestLayout()
        img.invalidate()
        // Unlike the map path, these children are not given requestLayout here.
        layer.children.filter { it.id != R.id.detail_header_image }.forEach {
            it.visibility = View.INVISIBLE
        }

        val imageUrl = if (shopItem.thumbnails.isNotEmpty()) shopItem.thumbnails.first().url else ""
        Glide
                .with(this)
                .load(imageUrl)
                .apply(shopDetailImageRequestOptions())
                .addListener(object : RequestListener<Drawable> {
                    // Failure and success take the same path, so the transition runs even when no
                    // image loads. Returning false lets Glide still apply the loaded or error
                    // drawable to the target.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        root.visibility = View.VISIBLE
                        root.doOnPreDraw { runListToDetailTransition(root) }
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        root.visibility = View.VISIBLE
                        // Making the root visible triggers a layout; doOnPreDraw then starts the
                        // transition only after that layout has been measured.
                        root.doOnPreDraw { runListToDetailTransition(root) }
                        return false
                    }
                })
                .into(root.findViewById<ImageView>(R.id.detail_header_image))
    }

    /**
     * Grows the viewport from the list cell to full size in the same way as the map run step: it
     * records the start frame, sets the end geometry, and ChangeBounds, ChangeClipBounds and
     * ChangeImageTransform animate between them. onTransitionEnd hands off to
     * onListToDetailTransitionComplete.
     */
    fun runListToDetailTransition(root: ViewGroup) {
        val viewport: ViewGroup = root.findViewById(R.id.detail_viewport)
        val img: ImageView = root.findViewById(R.id.detail_header_image)
        val infoContainer = root.findViewById<View>(R.id.detail_info_container)
        // If the info block is already laid out and no layout is pending, the margin is set now;
        // otherwise it waits for the next layout change.
        if (ViewCompat.isLaidOut(infoContainer) && !infoContainer.isLayoutRequested) {
            updateMediaListDecorator()
        } else {
            infoContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    updateMediaListDecorator()
                }
            })
        }
        // Ensures the viewport is visible before the transition records its start frame.
        viewport.visibility = View.VISIBLE

        val transition = TransitionSet()
        transition.addTransition(ChangeBounds()).addTransition(ChangeClipBounds())
                .addTransition(ChangeImageTransform()
                        .addTarget(view!!.findViewById<ImageView>(R.id.detail_header_image)))
        // All three transitions run at the same time.
        transition.ordering = TransitionSet.ORDERING_TOGETHER
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                // The start and end timestamps in the log show how long the transition took.
                Log.i(TAG, "onTransitionEnd() - ${System.currentTimeMillis()}")
                onListToDetailTransitionComplete(root)
            }

            override fun onTransitionResume(transition: Transition?) {
                Log.i(TAG, "onTransitionResume()")
            }

            override fun onTransitionPause(transition: Transition?) {
                Log.i(TAG, "onTransitionPause()")
            }

            override fun onTransitionCancel(transition: Transition?) {
                Log.i(TAG, "onTransitionCancel()")
            }

            override fun onTransitionStart(transition: Transition?) {
                Log.i(TAG, "onTransitionStart() - ${System.currentTimeMillis()}")
            }

        })


        transition.interpolator = AccelerateDecelerateInterpolator()
        // Uses the same duration resource as the map entry.
        transition.duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()

        /* notify the world of the forthcoming event */
        storeBus.post(DetailViewWillAnimateUpEvent(productId ?: ""))
        // Geometry set after this call forms the transition's end state.
        TransitionManager.beginDelayedTransition(root, transition)

        // The header image's final square size; it animates down from the cell size plus frame set
        // in the prepare step.
        val imageSize = resources.getDimensionPixelSize(R.dimen.detail_header_image_size)

        img.layoutParams.width = imageSize
        img.layoutParams.height = imageSize
        img.translationX = 0f
        img.translationY = 0f
        img.requestLayout()

        (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = 0
        (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = 0
        // MATCH_PARENT together with the zeroed margins makes the viewport fill its parent at the
        // end of the animation.
        viewport.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        viewport.layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT


        // Restores the padding that the prepare step removed, so the padding change is animated
        // too.
        val padding = resources.getDimensionPixelSize(R.dimen.detail_header_padding)
        infoContainer.setPadding(padding, padding, padding, padding)

        if (screenType == ScreenType.TABLET) {
            val leftScrollView = root.findViewById<ViewGroup>(R.id.detail_left_scroll)
            leftScrollView.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
            // On tablets the state icon becomes visible as part of the animated end state for
            // unlocked, needsupdate and redeemable items.
            if (shopItem.state == IAPState.unlocked || shopItem.state == IAPState.needsupdate || shopItem.state == IAPState.redeemable) {
                root.findViewById<ImageView>(R.id.detail_header_icon).run {
                    visibility = View.VISIBLE
                    invalidate()
                    requestLayout()
                }
            }
        }

        // Requests a new layout for the viewport and image so the end geometry set above is
        // measured.
        viewport.requestLayout()
        img.requestLayout()

        viewport.invalidate()
        img.invalidate()
    }

    /**
     * Maps pack types to analytics page names: pack becomes "district", multipack becomes
     * "megapack" and playset stays "playset". Any other type is sent under its own enum name.
     */
    private fun reportItemDetailsLoaded() {
        val type = when (shopItem.metadata.type) {
            PackType.pack -> "district"
            PackType.multipack -> "megapack"
            PackType.playset -> "playset"
            else -> shopItem.metadata.type.toString()
        }
        storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_DETAIL_IMPRESSION, mapOf("page type" to type)))
    }

    /**
     * Turns a View visibility constant into a readable name for the debug logs; any value other
     * than the three constants gives "Unknown".
     */
    private fun Int.visibilityToString() : String {
        return when(this) {
            View.GONE -> "Gone"
            View.INVISIBLE -> "Invisible"
            View.VISIBLE -> "Visible"
            else -> {"Unknown"}
        }
    }

}
