/*
 * Shows the shop screen: a horizontally scrolling map at the top and, below it, one horizontal
 * product row per category, built from content returned by the activity-scoped ShopViewModel. The
 * first load runs loadData, which filters packs and hands them to presentData; presentData sets up
 * the map through initMap and inflates one category view per category into the shop container.
 * Later bus events call updateUi, which refreshes the map adapter and refills the existing rows by
 * index instead of inflating new ones. Clicks on map items or row items pass a shared isInDetail
 * gate, post an analytics event and add a details fragment over the shop; the shop is scaled and
 * faded out, and the detail view's bus events bring it back.
 */
package com.renratia.lifeshop.shop

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopMode
import com.renratia.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateDownEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateUpEvent
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.OnMapFullyLoaded
import com.renratia.lifeshop.events.ProductClickedEvent
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.currentScreenType
import com.renratia.lifeshop.extensions.preferredMapHeight
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.map.CenterLayoutManager
import com.renratia.lifeshop.shop.map.ShopMapView
import com.renratia.lifeshop.shop.views.ScaleableImageButton
import com.renratia.lifeshop.ui.shop.ShopItemDetailsFragment
import com.renratia.lifeshop.ui.shop.ShopItemViewAdapter
import com.renratia.lifeshop.utils.ListToDetailParams
import com.renratia.lifeshop.utils.MapToDetailParam
import com.renratia.lifeshop.utils.NoParams
import com.renratia.lifeshop.utils.TransitionParams
import com.renratia.lifeshop.utils.ViewTransitionParam
import com.renratia.lifeshop.utils.logDebug

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe

class ShopFragment : BaseFragment() {

    companion object {
        private val TAG = ShopFragment::class.java.simpleName
        const val FRAGMENT_TAG = "shopfragment"
        private const val DEFAULT_START_MAP = "Bop City"

        /**
         * Packs the arguments that onCreate reads back. The mode is stored as its string form and
         * later parsed with ShopMode.valueOf, so that string has to be a constant name. A null
         * startProduct is stored as null, and onCreate then falls back to DEFAULT_START_MAP.
         */
        fun newInstance(
            mode: ShopMode,
            startProduct: String? = null
        ): ShopFragment {
            return ShopFragment().apply {
                val args = Bundle()
                args.putString("shopmode", mode.toString())
                args.putString("shopproductid", startProduct)
                arguments = args
            }
        }
    }

    private lateinit var viewModel: ShopViewModel
    private lateinit var root: ViewGroup
    private val scope = LifecycleScope()
    private val viewDimension by lazy { viewportDimensions() }
    private lateinit var mode: ShopMode
    lateinit var startProduct: String
    /**
     * Gate against opening two details at once. The click handlers take it with getAndSet(true)
     * and leave if it was already set. It is cleared when the detail view reports it is animating
     * down, or when a map pack has no product id.
     */
    private val isInDetail: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set whenever the shop has been animated down. onDetailWillAnimateDown checks it so the shop
     * is only animated back up after it was animated away, and animateUp clears it when its
     * animation ends.
     */
    private var shouldAnimateUp = false
    private var shouldCheckForUpdates = false
    private lateinit var screenType: ScreenType

    private val itemComparator: Comparator<LifeShopServerItem> = ShopItemComparator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are only read on a fresh creation. On a recreation with saved state, mode and
        // startProduct are not assigned here.
        if (savedInstanceState == null) {
            arguments?.let {
                mode = ShopMode.valueOf(it.getString("shopmode", ShopMode.STAGE.name))
                // Bundle.getString with a default also returns the default when the key holds
                // null. So newInstance(mode) without a product starts the map at
                // DEFAULT_START_MAP.
                startProduct = it.getString("shopproductid", DEFAULT_START_MAP)
            }
        }

        activity?.let {
            // The ViewModel is scoped to the activity, not this fragment, so it is shared with
            // other fragments of the same activity that request ShopViewModel.
            viewModel = ViewModelProviders.of(it).get(ShopViewModel::class.java)
            // Registers the coroutine scope with this fragment's lifecycle. All launch and async
            // calls below run in it.
            lifecycle.addObserver(scope)
            screenType = currentScreenType()
        } ?: throw Exception("Activity is null")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.shop_fragment, container, false) as ViewGroup
        // The root stays invisible until onActivityCreated has started loading data and sets alpha
        // back to 1.
        root.alpha = 0f
        root.findViewById<ScaleableImageButton>(R.id.exit_button).setOnClickListener(ExitButtonClickListener)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Data loading starts here rather than in onCreateView. presentData calls requireView()
        // and adds category views to the inflated root, so the view must already exist.
        loadData()

        root.alpha = 1f
        root.invalidate()
        root.requestLayout()
        root.viewTreeObserver.also {
            it.addOnPreDrawListener(OnActivityCreatedPreDrawListener(root, it))
        }
    }

    override fun onResume() {
        super.onResume()
        // The bus is only subscribed between onResume and onPause. Events posted while the
        // fragment is paused do not reach the @Subscribe handlers here, and the isRegistered
        // checks keep register and unregister from running twice.
        if (!storeBus.isRegistered(this)){
            storeBus.register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (storeBus.isRegistered(this)) {
            storeBus.unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun logtag() = TAG

    private fun loadData() {
        scope.launch {
            val content = viewModel.getShopContent()
            // Standalone and unknown pack types are dropped before anything is shown. presentData
            // therefore only builds rows from the remaining packs.
            val packs = content.packs.filter { it.metadata.type != PackType.standalone && it.metadata.type != PackType.unknown }
            presentData(content.copy(packs = packs))
        }
    }

    private infix fun presentData(storeContent: LifeShopServerContent) {
        logDebug(TAG, "presentData()")
        // initMap runs asynchronously in the scope, so the map can finish setting up after the
        // rows below are built.
        initMap()

        if (storeContent.packs.isNotEmpty()) {
            // Rows are appended in category order, and the 1-based index becomes the adapter's row
            // number, so the first category is row 1. Each row keeps the category's item order,
            // skips ids with no matching pack, and hides packs that have a child pack needing an
            // update or redeemable.
            storeContent.categories.forEachIndexed { index, category ->
                val rowProducts = category.items.mapNotNull { id ->
                    storeContent.packs.firstOrNull { it.packId == id }
                }.filter { pack -> category.items.contains(pack.packId) }
                    .filterNot { pack -> hasPackRedeemableChildren(pack.packId, storeContent.packs)  }
                createRecyclerViewForCategory(
                    category.name,
                    rowProducts,
                    index + 1
                )
            }

            // force all views to be invalidated and redrawn
            requireView().findViewById<LinearLayout>(R.id.shop_container).apply {
                invalidate()
                requestLayout()
            }

            // Preloads only multipack packs that have a thumbnail-type media entry. The first such
            // thumbnail is fetched at the square row image size, e.g. 200x200 if the dimension
            // resolves to 200px.
            val imageSize = resources.getDimensionPixelSize(R.dimen.shop_item_image_width)
            storeContent.packs.asSequence()
                .filter { it.metadata.type == PackType.multipack }
                .filter { pack -> pack.thumbnails.any { it.type == MediaType.thumbnail } }
                .forEach { pack ->
                    Glide.with(this)
                        .load(pack.thumbnails.first { it.type == MediaType.thumbnail }.url)
                        .preload(imageSize, imageSize)
                }
        }
    }

    private fun updateUi() {
        scope.launch {
            // Refreshes purchase states first, so that the map items and pack states read below
            // reflect them.
            viewModel.updateIapStates()
            // first update map data
            val maps = viewModel.getMapModel()
            (requireView().findViewById<ShopMapView>(R.id.shop_map).adapter as ShopMapViewAdapter)
                .setItems(maps)
            requireView().findViewById<ShopMapView>(R.id.shop_map)?.adapter?.notifyDataSetChanged()
            // Both a full data change and a range change from 0 to Int.MAX_VALUE are signalled for
            // the map adapter.
            requireView().findViewById<ShopMapView>(R.id.shop_map)?.adapter?.notifyItemRangeChanged(
                0,
                Int.MAX_VALUE
            )
            requireView().findViewById<ShopMapView>(R.id.shop_map)?.invalidate()

            // then update recyclerviews
            val packs = viewModel.getShopContent()
            // Rows are matched to categories purely by position, so refreshing requires exactly
            // one row per category. That holds after presentData added one category view per
            // category.
            val rows = root.findViewById<ViewGroup>(R.id.shop_container).children.map(UpdateUiRowMapper).toList()

            // On a size mismatch nothing is refreshed and only diagnostics are logged. The rows
            // keep showing their previous products.
            when (rows.size == packs.categories.size) {
                false -> {
                    logDebug(TAG, "Mismatch of sizes between expected categories and existing rows. Rows: ${rows.size}, categories: ${packs.categories.size}. Will abort refresh...")
                    logDebug(TAG, "Child count: ${root.findViewById<ViewGroup>(R.id.shop_container).childCount}, First child childcount: ${ (root.findViewById<ViewGroup>(R.id.shop_container).getChildAt(1) as? ViewGroup)?.childCount }")
                }
                true -> {
                    packs.categories.withIndex().forEach { (i, category) ->
                        val rowProducts = packs.packs.filter { pack -> category.items.contains(pack.packId) }
                            .sortedWith(itemComparator)
                            .filterNot { pack -> hasPackRedeemableChildren(pack.packId, packs.packs) }
                        val adapter = (rows[i] as ShopRecyclerView).adapter as ShopItemViewAdapter
                        adapter.items = rowProducts
                        if (rowProducts.isNotEmpty()) {
                            // The adapter keeps its previous type when the row becomes empty.
                            adapter.type = rowProducts.first().metadata.type
                        }
                        adapter.notifyDataSetChanged()
                        adapter.notifyItemRangeChanged(0, rowProducts.size)
                        val container = rows[i].parent as ViewGroup
                        // The row's parent, the category view, is hidden when nothing remains, so
                        // empty categories take no space, and it is shown again once products
                        // return.
                        container.visibility = if (rowProducts.isEmpty()) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * True only if the pack is in the list, has child packs, and at least one child found in the
     * same list is in needsupdate or redeemable state. Child ids missing from the list count as
     * not redeemable. Each call is a linear search, plus one search per child.
     */
    private fun hasPackRedeemableChildren(packId: String, packs: List<LifeShopServerItem>): Boolean {
        val pack = packs.firstOrNull { it.packId == packId }
        if (pack != null && pack.childPacks.isNotEmpty()) {
            return pack.childPacks.any { childPackId ->
                val childPack = packs.firstOrNull { it.packId == childPackId }
                childPack?.state == IAPState.needsupdate || childPack?.state == IAPState.redeemable
            }
        }
        return false
    }

    private fun hasAllPacksInCategoryRedeemableChildren(packIds: List<String>, packs: List<LifeShopServerItem>): Boolean = packIds.all { hasPackRedeemableChildren(it, packs) }

    private fun initMap() {
        logDebug(TAG, "initMap()")
        scope.async {
            val mapData = viewModel.getMapModel()
            // On phones the map is made 10% taller and pulled up by the same amount through a
            // negative top margin. For a preferred height of 600px: offset 60, height 660, top
            // margin -60. On other screen types the height stays 600 and the margin 0.
            var preferredHeight = preferredMapHeight().toFloat()
            var offset = 0
            if (screenType == ScreenType.PHONE) {
                offset = (preferredHeight * 0.10).toInt()
                preferredHeight += offset
            }
            requireView().findViewById<ShopMapView>(R.id.shop_map).layoutManager =
                CenterLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
            val mapLp = requireView().findViewById<ShopMapView>(R.id.shop_map).layoutParams as FrameLayout.LayoutParams
            logDebug(TAG, "Determining map layout with: preferredHeight: $preferredHeight, offset: $offset, preferredMapHeight: ${preferredMapHeight()}")
            mapLp.height = preferredHeight.toInt()
            mapLp.topMargin = 0 - offset
            // The view cache holds as many item views as there are map items, so scrolled-off map
            // items are kept rather than rebound.
            requireView().findViewById<ShopMapView>(R.id.shop_map).setItemViewCacheSize(mapData.size)
            requireView().findViewById<ShopMapView>(R.id.shop_map).invalidate()
            requireView().findViewById<ShopMapView>(R.id.shop_map).requestLayout()
            // Stable ids are enabled on the new adapter, and the adapter is added as a lifecycle
            // observer of this fragment.
            requireView().findViewById<ShopMapView>(R.id.shop_map).adapter = ShopMapViewAdapter(
                mapData,
                preferredHeight,
                screenType
            ).also { it.setHasStableIds(true) }.also { lifecycle.addObserver(it) }
            // Starts at the first map item whose packId or name equals startProduct. If none
            // matches, it starts at the middle item, e.g. position 3 of 7 items (7 / 2 with
            // integer division).
            requireView().findViewById<ShopMapView>(R.id.shop_map).scrollToPosition(mapData.indexOfFirst { it.packId == startProduct || it.name == startProduct }.takeIf { it >= 0 } ?: (requireView().findViewById<ShopMapView>(R.id.shop_map).adapter!!.itemCount / 2))
            // A snap helper is attached on each initMap call, after the adapter and starting
            // position are set.
            MapSnapHelper().also { it.attachToRecyclerView(requireView().findViewById(R.id.shop_map)) }
        }
    }

    @Subscribe
    fun onMapFullyLoaded(event: OnMapFullyLoaded) {
        // A pre-draw listener is added on the map's view tree observer, with the map, the observer
        // and this fragment. After that the map is made visible.
        requireView().findViewById<ShopMapView>(R.id.shop_map).also {
            it.viewTreeObserver.also { vto ->
                vto.addOnPreDrawListener(
                    OnMapFullyLoadedPreDrawListener(
                        it,
                        vto,
                        this
                    )
                )
            }
        }
        requireView().findViewById<ShopMapView>(R.id.shop_map).visibility = View.VISIBLE
    }

    @Suppress("SameParameterValue")
    private fun createRecyclerViewForCategory(name: String, products: List<LifeShopServerItem>, row: Int) {
        val inflater: LayoutInflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val categoryView = inflater.inflate(R.layout.shop_category, requireView().findViewById(
            R.id.shop_container
        ), false) as LinearLayout
        if (name.isNotEmpty()) {
            categoryView.findViewById<TextView>(R.id.shop_category_label).text = name.uppercase()
        } else {
            categoryView.findViewById<TextView>(R.id.shop_category_label).visibility = View.GONE
        }
        val recyclerView = categoryView.findViewById<RecyclerView>(R.id.shop_category_list)
        recyclerView.tag = recyclerTagForCategory(name)
        recyclerView.adapter =
            ShopItemViewAdapter(
                products.sortedWith(itemComparator),
                if (products.isEmpty()) PackType.multipack else products.first().metadata.type,
                row
            ) {
                // Row clicks are routed into the same handler that receives ProductClickedEvent
                // from the bus, so both sources share the isInDetail gate.
                onStoreItemClicked(it)
            }
        categoryView.visibility = if (products.isEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.shop_container).addView(categoryView)
    }

    /**
     * A blank category name gets the tag "multipack"; otherwise the name itself is the tag.
     */
    private fun recyclerTagForCategory(category: String) = if (category.isBlank()) {
        "multipack"
    } else {
        category
    }

    private fun animateFromStoreMap(packId: String, x: Float, y: Float) {
        // Map taps carry only the tap point, so the transition starts at that point with zero
        // width and height.
        val transitionParams = MapToDetailParam(ViewTransitionParam(x.toInt(), y.toInt(), 0, 0))
        val productId = viewModel.getProductIdForPackId(packId)
        if (productId.isNotBlank()) {
            startDetailsFragment(productId, transitionParams)
        } else {
            // No product maps to this pack, so no detail opens. The gate is released here so later
            // clicks are not blocked.
            isInDetail.set(false)
        }
    }

    private fun animateDown() {
        val duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()
        // Scales the whole shop view to 80% around its centre while fading it to transparent. The
        // set's duration comes from the list_to_detail_duration resource, and fillAfter keeps the
        // shrunken, invisible state once the animation ends.
        val animationSet = AnimationSet(true).apply {
            addAnimation(ScaleAnimation(1f, 0.8f, 1f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f).apply {
                fillAfter = true
                interpolator = OvershootInterpolator()
                setAnimationListener(AnimateDownListener())
            })
            fillAfter = true
            addAnimation(AlphaAnimation(1f, 0f))
            this.duration = duration
        }

        view?.startAnimation(animationSet)
        // Recorded so that onDetailWillAnimateDown knows the shop was animated away and must
        // animate back up.
        shouldAnimateUp = true
    }

    private fun animateUp() {
        val duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()
        // Mirrors animateDown but starts from 90% scale instead of 80%, growing to full size while
        // fading back in. The end listener clears shouldAnimateUp.
        val animationSet = AnimationSet(true).apply {
            addAnimation(ScaleAnimation(0.9f, 1f, 0.9f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f).apply {
                fillAfter = true
                interpolator = OvershootInterpolator()
                setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        shouldAnimateUp = false
                    }

                    override fun onAnimationStart(animation: Animation?) {   }
                })
            })
            addAnimation(AlphaAnimation(0f, 1f))
            this.duration = duration
            fillAfter = true
        }

        view?.startAnimation(animationSet)
    }

    @Subscribe
    fun onShopShouldUpdate(event: ShopShouldUpdate) {
        updateUi()
    }

    @Subscribe
    fun onMapItemClicked(event: MapItemClickedEvent) {
        // getAndSet makes the check and the claim one atomic step. A second click arriving before
        // the detail view reports it is closing returns here.
        if (isInDetail.getAndSet(true)) {
            return
        }

        // The pack id is mapped to a product id, and that product's details supply the type, price
        // and pack id for the analytics event. The source is sent as "map".
        val item = viewModel.getProductDetail(viewModel.getProductIdForPackId(event.packId))
        trackStoreClick(item.metadata.type, item.formattedPrice, item.packId, "map")
        animateFromStoreMap(event.packId, event.x, event.y)
    }

    @Subscribe
    fun onStoreItemClicked(event: ProductClickedEvent) {
        if (isInDetail.getAndSet(true)) {
            return
        }

        trackStoreClick(event.type, event.price, event.packId, "row${event.row}")
        // Only an ImageView as the clicked view's first child yields a positioned transition;
        // otherwise the detail opens with NoParams.
        val child = event.view.getChildAt(0)
        val transitionParams = if (child is ImageView) {
            val originLocation = IntArray(2)
            child.getLocationInWindow(originLocation)

            val targetDimension = resources.getDimensionPixelSize(R.dimen.shop_item_image_width)

            // The start rectangle is the target image size, centred horizontally on the child and
            // aligned to its bottom edge. For a child at (100, 400) measuring 300x300 with a 200px
            // target: x = 100 + 50 = 150, y = 400 + 100 = 500, size 200x200.
            ListToDetailParams(
                ViewTransitionParam(
                    originLocation[0] + (child.measuredWidth - targetDimension)/2,
                    originLocation[1] + (child.measuredHeight - targetDimension),
                    targetDimension,
                    targetDimension
                )
            )
        } else {
            NoParams()
        }

        startDetailsFragment(event.productId, transitionParams)
        animateDown()
    }

    @Subscribe
    fun onDetailWillAnimateUp(event: DetailViewWillAnimateUpEvent) {
        // Keeps the gate closed while the detail view is up, then shrinks the shop away.
        // animateDown also sets shouldAnimateUp, so the later animate-down event will restore the
        // shop.
        isInDetail.set(true)
        shouldAnimateUp = true
        animateDown()
    }

    @Subscribe
    fun onDetailWillAnimateDown(event: DetailViewWillAnimateDownEvent) {
        // Releases the gate so new clicks can open details again.
        isInDetail.set(false)
        if (shouldAnimateUp) {
            animateUp()
        }
    }

    @Subscribe
    fun onShopDataHasUpdated(event: ShopDataHasUpdatedEvent) {
        logDebug(TAG, "onShopDataHasUpdated()")
        updateUi()
    }

    private fun trackStoreClick(type: PackType, price: String, packId: String, source: String) {
        // Posts one STORE_CLICK analytics event on the bus. Its fields are the pack type, price,
        // pack id and click location, either "map" or "row" followed by the row number.
        storeBus.post(
            AnalyticsEvent(
                AnalyticsEvent.STORE_CLICK,
                mapOf(
                    "icon type" to type.toString(),
                    "price" to price,
                    "icon name" to packId,
                    "location click" to source
                )
            )
        )
    }

    private fun startDetailsFragment(productId: String, transitionParams: TransitionParams) {
        // The detail fragment is added over the shop instead of replacing it, so the shop's views
        // stay in place underneath. Adding to the back stack lets the back action remove the
        // detail again.
        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .add(
                R.id.container,
                ShopItemDetailsFragment.newInstance(
                    productId,
                    transitionParams
                ),
                ShopItemDetailsFragment.FRAGMENT_TAG
            )
            .addToBackStack(null)
            .commit()

    }
}
