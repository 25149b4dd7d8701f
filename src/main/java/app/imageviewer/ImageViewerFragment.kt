/*
 * Shows a chat's images in a full-screen swipeable pager, with the sender name and a relative date
 * in an overlay toolbar and menu actions to share or save the current image. When the view is
 * created it switches the host window to short-edge cutout mode, hides the host ChatActivity
 * toolbar, and posts the toolbar setup until after layout. That setup reads the arguments, asks
 * the activity-scoped view model for the chat's images and fills the adapter from its flow,
 * jumping to the image for the starting message. The onResume/onPause pair registers and
 * unregisters the toggle receiver and adds and clears the window flags, but restoring the host
 * chrome is skipped while the storage permission dialog is open.
 */
package app.imageviewer

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import base.BaseFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.MobilistenUtil
import files.FileUtils
import chat.images.ImagesPagerAdapter
import utils.DateTimeUtils
import utils.SystemUiUtils
import utils.ToolbarUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ImageViewerFragment : BaseFragment() {

    private lateinit var viewModel: ImageViewerViewModel
    private lateinit var toolbar : Toolbar
    private lateinit var imagePager: ImagePager
    /**
     * The fields from here to mediaFile start from the arguments and are then rewritten by
     * onPageSelected, so they describe the currently shown image that the menu and permission
     * callbacks act on.
     */
    private var chatId: String = ""
    private var messageId: String = ""
    private var displayName: String? = ""
    private var mimeType: String = ""
    private var fileName: String = ""
    /**
     * Epoch milliseconds: it is compared with Calendar.timeInMillis and passed to
     * SimpleDateFormat.format.
     */
    private var messageTime: Long = 0L
    private lateinit var adapter: ImagesPagerAdapter
    private var mediaFile: File? = null
    /**
     * Created once in onViewCreated; onResume and onPause dereference it with !!, so they rely on
     * the view having been created first.
     */
    private var toolbarToggleReceiver: BroadcastReceiver? = null
    /**
     * Set just before the permission dialog opens, so the onPause it causes keeps the immersive
     * window state; onResume clears it again.
     */
    private var permissionRequested = false
    /**
     * Registered in a property initializer, which satisfies the rule that
     * registerForActivityResult runs before the fragment is created.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        onStoragePermissionResult(isGranted)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.a, container, false)
    }
    
    /**
     * Mutates and returns the same Calendar, moving it to midnight of its own day; for example
     * 15:42:10.500 becomes 00:00:00.000 on that date.
     */
    private fun truncateToDay(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }



    // Toggles the toolbar and the system UI on each broadcast.
    private fun createToolbarToggleReceiver(): BroadcastReceiver {
        // Each broadcast flips the state. INVISIBLE rather than GONE keeps the toolbar's space in
        // the layout, so the pager does not shift.
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (toolbar.visibility == View.VISIBLE) {
                    SystemUiUtils.setSystemUiVisible(activity, false)
                    toolbar.visibility = View.INVISIBLE
                } else {
                    SystemUiUtils.setSystemUiVisible(activity, true)
                    toolbar.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Restores the default cutout mode that onViewCreated and setupToolbar changed to SHORT_EDGES.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.setAttributes(activity?.window?.attributes?.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT })
        }
    }

    override fun onPause() {
        super.onPause()
        // If the fragment is already detached it returns before unregistering the receiver.
        val context = activity ?: return
        LocalBroadcastManager.getInstance(context).unregisterReceiver(toolbarToggleReceiver!!)
        // When the pause comes from the permission dialog, the translucent flags and the hidden
        // host toolbar stay as they are, so returning from the dialog needs no re-setup.
        if(!permissionRequested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Undoes the window flags and the setToolbarVisibility call made in onResume.
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            (activity as? ChatActivity)?.setToolbarVisibility(View.VISIBLE)

            SystemUiUtils.setSystemUiVisible(activity, true)
        }
    }

/**
 * Both years are formatted as strings in the default time zone and compared, so a date in the
 * current year shows only month and day, and any other year appends a two-digit year.
 */
private fun formatDate(time: Long): String {
    val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
    val currentYear = yearFormat.format(System.currentTimeMillis())
    val dateYear = yearFormat.format(time)

    val pattern = if (currentYear == dateYear) "MMM dd" else "MMM dd, yy"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(time)
}

    override fun onResume() {
        super.onResume()
        // Cleared here so that a later ordinary pause restores the host chrome.
        permissionRequested = false
        val context = activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)

        // Only intents broadcast locally with this exact action string toggle the toolbar;
        // registration lasts until the matching onPause.
        LocalBroadcastManager.getInstance(context).registerReceiver(toolbarToggleReceiver!!, IntentFilter("201"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so any caller that asks the same activity for
        // ImageViewerViewModel gets this same instance.
        viewModel = ViewModelProvider(requireActivity()).get(ImageViewerViewModel::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.setAttributes(activity?.window?.attributes?.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES })
        }
        // Guarded so that a recreated view reuses the receiver instance that onResume and onPause
        // register.
        if (toolbarToggleReceiver == null) {
            toolbarToggleReceiver = createToolbarToggleReceiver()
        }
        imagePager = view.findViewById(R.id.siq_imagepager)
        imagePager.setBackgroundColor(Color.BLACK)

        (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)


        toolbar = view.findViewById(R.id.siq_chatimagesview_toolbar)
        // Posted so that it runs after the first layout, when the decor view's visible display
        // frame already contains the status bar inset that is measured below.
        toolbar.post {
                setupToolbar()
        }

    }

    private fun setupToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            activity?.window?.setAttributes(activity?.window?.attributes?.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES })


            val rect = Rect()
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            // The top of the visible frame is the status bar height; since the window is
            // translucent, the toolbar is pushed down by that amount so it is not drawn under the
            // bar.
            val statusBarHeight = rect.top

            val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin =  statusBarHeight
            toolbar.layoutParams = layoutParams
        }
        if (context != null) {
            toolbar.navigationIcon = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.h3, context?.theme)
        }
        toolbar.setNavigationOnClickListener(::onNavigateUpClicked)
        toolbar.inflateMenu(R.menu.b)
        // Tints the overflow icon white so it stays visible on the black pager background.
        if (toolbar.overflowIcon != null) {
            toolbar.overflowIcon?.setColorFilter(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP))
        }
        toolbar.setOnMenuItemClickListener(::handleMenuItemClick)

        // Without arguments the fields keep their defaults and loadImages is called with an empty
        // chat id.
        arguments?.let {
            chatId = it.getString("chat_id") ?: ""
            messageId = it.getString("message_id") ?: ""
            displayName = it.getString("display_name")
            fileName = it.getString("file_name") ?: ""
            messageTime = it.getLong("time")
            // lastIndexOf returns -1 when there is no dot, so "photo.jpg" yields "jpg" but "photo"
            // yields the whole name "photo".
            val extension = fileName.substring(fileName.lastIndexOf(".") + 1)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
        }
        viewModel.loadImages(chatId)
        // Starts empty; the collector below supplies the items.
        adapter = ImagesPagerAdapter(requireActivity(), emptyList())
        imagePager.setAdapter(adapter)

        // Collection is tied to the view lifecycle and stops when the view is destroyed. On every
        // emission it searches the list for messageId, which onPageSelected keeps current, so a
        // refreshed list stays on the image being viewed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.getImages().collectLatest { items ->
                adapter.setItems(items)
                adapter.notifyDataSetChanged()
                for (index in items.indices) {
                    val item = items[index]
                    if (item.imageid == messageId) {
                        mediaFile = item.file
                        imagePager.setCurrentItem(index, false)
                        break
                    }
                }
            }
        }

        // Title and subtitle come from the arguments and are shown before any images arrive.
        toolbar.title = displayName
        ToolbarUtils.setSubtitle(toolbar, "${formatRelativeDate(messageTime)}, ${DateTimeUtils.formatTime(messageTime)}")
        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Checks the position against the current list, because the pager can report a
                // page outside a list that is shorter at that moment.
                if(position < viewModel.getImages().value.size){
                    val selectedItem = viewModel.getImages().value.get(position)
                    selectedItem?.let {
                        messageId = it.imageid
                        fileName = it.fileName ?: ""
                        messageTime = it.time
                        // Takes the extension through getFileExtensionFromUrl, unlike the
                        // substring logic used for the arguments.
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)) ?: ""
                        mediaFile = it.file
                        toolbar.title = it.displayName
                        ToolbarUtils.setSubtitle(toolbar, "${formatRelativeDate(messageTime)}, ${DateTimeUtils.formatTime(messageTime)}")
                    }
                }

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

    }


    /**
     * Drops the Boolean from onBackPressed so the function fits the click-listener signature.
     */
    private fun onNavigateUpClicked(view: View?): Unit = onBackPressed().let { Unit }

    private fun onStoragePermissionResult(isGranted: Boolean) {
        if (isGranted) {
            // Saves whatever mediaFile the last page selection or list emission set, under the
            // current fileName.
            FileUtils.saveFile(requireContext(), null, fileName, mediaFile)
        } else {
            MobilistenUtil.showToast(resources.getString(R.string.J1), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Takes the file at the pager's current position from the live list, not from the mediaFile
     * field; it is null if that position is past the list.
     */
    private fun handleMenuItemClick(item: MenuItem): Boolean {
        val items = viewModel.getImages().value
        val mediaFile = items.getOrNull(imagePager.currentItem)?.file
        var extension : String = fileName
        if(extension.contains(".")) {
            // Keeps the dot, so "photo.jpg" gives ".jpg"; a name without a dot is passed along
            // whole.
            extension = extension.substring(fileName.lastIndexOf("."))
        }
        when (item.itemId) {
            R.id.y -> {
                FileUtils.shareFile(requireContext(), extension, null, mediaFile)
            }
            R.id.f -> {
                // From API 29 it saves without asking; on API 23 to 28 it checks the runtime
                // permission and asks if it is missing; on API 22 and lower it saves only if the
                // permission is already held and otherwise does nothing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        FileUtils.saveFile(requireContext(), null, fileName, mediaFile)
                    } else {
                        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                            permissionRequested = true
                            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)

                        } else {
                            FileUtils.saveFile(requireContext(), null, fileName, mediaFile)
                        }
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                        FileUtils.saveFile(requireContext(), null, fileName, mediaFile)
                    }
                }
            }

            else -> {}
        }
        // Always returns false, so the click is reported as not consumed.
        return false
    }

    /**
     * A time after today's midnight gives string N, a time after yesterday's midnight gives string
     * O, and anything older goes to formatDate. The comparisons are strict, so exactly midnight
     * today falls into the yesterday branch.
     */
    fun formatRelativeDate(date: Long): String? {
        val today: Calendar = truncateToDay(Calendar.getInstance())
        val yesterday: Calendar = truncateToDay(Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -1)
        })

        // Fragment.resources throws when the fragment is not attached, so null here means
        // detached. It then falls back to MobilistenInitProvider.application(). If both are unavailable,
        // the label branches return null.
        val contextResources = runCatching { resources }.getOrNull()
        // This local variable shadows the fragment's resources property for the rest of the
        // function.
        var resources: Resources? = contextResources
        return when {
            date > today.timeInMillis -> {
                if (resources == null) {
                    resources = MobilistenInitProvider.application()?.resources
                }
                resources?.getString(R.string.N)
            }

            date > yesterday.timeInMillis -> {
                if (resources == null) {
                    resources = MobilistenInitProvider.application()?.resources
                }
                resources?.getString(R.string.O)
            }

            else -> {
                formatDate(date)
            }
        }
    }

    /**
     * Pops the activity's back stack right away and returns false when nothing was popped or the
     * fragment has no activity.
     */
    override fun onBackPressed(): Boolean {
        return activity?.supportFragmentManager?.popBackStackImmediate() ?: false
    }
}
