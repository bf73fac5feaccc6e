package com.example.oriondating.components.feed.src

import android.app.Application
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.oriondating.components.authentication.compostionLocals.localAuthViewModel
import com.example.oriondating.components.authentication.compostionLocals.localJwtToken
import com.example.oriondating.components.authentication.repositories.AuthRepository
import com.example.oriondating.components.authentication.services.AuthService
import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.authentication.viewmodels.AuthViewModelFactory
import com.example.oriondating.components.feed.compositionLocals.localFeedViewModel
import com.example.oriondating.components.feed.repositories.FeedRepository
import com.example.oriondating.components.feed.services.FeedService
import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.feed.viewmodels.FeedViewModel
import com.example.oriondating.components.feed.viewmodels.FeedViewModelFactory
import com.example.oriondating.components.messaging.compositionLocals.localCallViewModel
import com.example.oriondating.components.messaging.compositionLocals.localDownloadViewModel
import com.example.oriondating.components.messaging.compositionLocals.localMessageViewModel
import com.example.oriondating.components.messaging.repositories.DownloadRepository
import com.example.oriondating.components.messaging.sdk.PermissionManager
import com.example.oriondating.components.messaging.services.JwtToken
import com.example.oriondating.components.messaging.utils.createMessageViewModel
import com.example.oriondating.components.messaging.viewmodels.CallViewModel
import com.example.oriondating.components.messaging.viewmodels.CallViewModelFactory
import com.example.oriondating.components.messaging.viewmodels.DownloadViewModel
import com.example.oriondating.components.messaging.viewmodels.MessageViewModel
import com.example.oriondating.components.profile.compostionLocals.localProfileViewModel
import com.example.oriondating.components.profile.data.LocationUpdateRequest
import com.example.oriondating.components.profile.repositories.ProfileRepository
import com.example.oriondating.components.profile.services.ProfileService
import com.example.oriondating.components.profile.viewmodels.ProfileViewModel
import com.example.oriondating.components.profile.viewmodels.ProfileViewModelFactory
import com.example.oriondating.libs.LocationManager
import com.example.oriondating.libs.SecureTokenStorage
import com.example.oriondating.libs.SslRetrofitGenerator
import com.example.oriondating.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Hosts the feed screen. It builds every view model the screen reads through composition locals,
 * starts the socket, and fetches data and location once permissions report in.
 */
class FeedActivity : AppCompatActivity() {
    lateinit var feedViewModel: FeedViewModel
    lateinit var messageViewModel: MessageViewModel
    lateinit var authViewModel: AuthViewModel
    lateinit var profileViewModel: ProfileViewModel
    lateinit var callViewModel: CallViewModel
    lateinit var downloadViewModel: DownloadViewModel

    private lateinit var permissionManager: PermissionManager
    private lateinit var locationManager: LocationManager

    private val _permissionsGranted = MutableStateFlow(false)
    private val permissionsGranted: StateFlow<Boolean> = _permissionsGranted.asStateFlow()

    /**
     * Read once, on first use, and kept for the life of this activity. An empty string stands in
     * when nothing is stored, so a token saved later is not seen here.
     */
    private val token: String by lazy {
        SecureTokenStorage.getToken() ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        locationManager = LocationManager(this)

        // The collect below never returns, so nothing placed after it in this coroutine would ever
        // run.
        lifecycleScope.launch {
            // Initialize SocketManager
            setupSocketConnection()
            // Request permissions
            setupPermissionManager()
            // This must come before setupUI and before any fetch. Reading a lateinit view model
            // field that has not been set throws UninitializedPropertyAccessException.
            setupViewModels()
            setupUI()

            // A StateFlow only emits a value that differs from the last one. Setting it to true a
            // second time therefore does not fetch again.
            permissionsGranted.collect { granted ->
                if (granted) {
                    // fetch initial data
                    lifecycleScope.launch {
                        fetchInitialData()
                        // fetchInitialData only starts requests and returns, so this location
                        // fetch does not wait for those requests to finish.
                        fetchCurrentLocation()
                    }
                }
            }
        }
    }

    suspend fun fetchCurrentLocation() {
        when (val result = locationManager.getCurrentLocation()) {
            is LocationManager.LocationResult.Success -> {
                Timber.d("Location fetched: Lat = ${result.location.latitude}, Lon = ${result.location.longitude}")
                // The constructor takes longitude first, then latitude.
                val updateRequest = LocationUpdateRequest(result.location.longitude, result.location.latitude)
                profileViewModel.updateUserLocation(token, updateRequest);
            }

            is LocationManager.LocationResult.Failure.PermissionDenied -> {
                Timber.e("Location permission denied")
            }

            is LocationManager.LocationResult.Failure.LocationDisabled -> {
                Timber.e("Location services are disabled")
            }

            is LocationManager.LocationResult.Failure.GPSError -> {
                Timber.e("GPS error: ${result.exception.message}")
            }

            is LocationManager.LocationResult.Failure.NetworkError -> {
                Timber.e("Network error: ${result.exception.message}")
            }

            is LocationManager.LocationResult.Failure.StaleLocation -> {
                Timber.e("Location Error: Location was stale")
            }

            is LocationManager.LocationResult.Failure.UnknownError -> {
                Timber.e("Unknown error: ${result.exception.message}")
            }
        }
    }

    private fun setupPermissionManager() {
        permissionManager = PermissionManager(this)
        permissionManager.initialize { granted ->
            _permissionsGranted.value = true
            if (granted) {
                Timber.tag("FeedActivity")
                    .d("Permissions granted")
            } else {
                Timber.tag("FeedActivity")
                    .e("Permissions not granted")
            }
        }
    }

    private fun setupSocketConnection() {
        // This runs on the IO dispatcher without being awaited, so onCreate goes on to permissions
        // and view models while the socket is configured.
        lifecycleScope.launch (Dispatchers.IO) {
            val isConnected = SocketManager.isConnected()
            // The socket is configured only when it is not already connected and a token exists.
            // An empty token skips it and logs the branch below.
            if (isConnected.value == false && token.isNotEmpty()) {
                try {
                    val client = SslRetrofitGenerator.generateSecureOkHttpClient(
                        applicationContext,
                        false
                    )
                    SocketManager.configure(token, client)
                    Timber.d("SocketManager initialized")
                } catch (e: Exception) {
                    Timber.e("Error initializing SocketManager: ${e.message}")
                }
            } else {
                Timber.d("SocketManager already connected or token is empty")
            }
        }
    }

    private fun setupViewModels() {
        setupFeedViewModel()
        setupMessageViewModel()
        setupAuthViewModel()
        setupProfileViewModel()
        setupDownloadViewModel()
        setupCallViewModel()
    }

    private fun setupFeedViewModel() {
        val apiService = SslRetrofitGenerator.generateService(this).create(FeedService::class.java)

        val repository = FeedRepository(apiService)
        val factory = FeedViewModelFactory(
            repository,
            this,
            token,
            SslRetrofitGenerator.generateSecureOkHttpClient(this)
        )
        // ViewModelProvider uses the factory only when this activity's store has no instance yet.
        // A recreated activity gets the existing view model, still holding the token it was built
        // with.
        feedViewModel =
            ViewModelProvider(this, factory).get(FeedViewModel::class.java)
        Timber.d("Setup FeedViewModel")
    }

    private fun setupMessageViewModel() {
        messageViewModel = createMessageViewModel(
            this,
            this,
            token,
            SslRetrofitGenerator.generateSecureOkHttpClient(this)
        )
        Timber.d("Setup MessageViewModel")
    }

    private fun setupAuthViewModel() {
        val apiService = SslRetrofitGenerator.generateService(this).create(AuthService::class.java)
        val repository = AuthRepository(apiService)
        val factory = AuthViewModelFactory(repository, this)
        authViewModel =
            ViewModelProvider(this, factory).get(AuthViewModel::class.java)
        Timber.d("Setup AuthViewModel")
    }

    private fun setupProfileViewModel() {
        val apiService =
            SslRetrofitGenerator.generateService(this).create(ProfileService::class.java)
        val repository = ProfileRepository(apiService)
        val factory = ProfileViewModelFactory(repository, this)
        profileViewModel =
            ViewModelProvider(this, factory).get(ProfileViewModel::class.java)
        Timber.d("Setup ProfileViewModel")
    }

    private fun setupDownloadViewModel() {
        // This is built directly rather than through ViewModelProvider. Each call makes a new
        // instance, and it is not kept across configuration changes.
        downloadViewModel = DownloadViewModel(
            applicationContext as Application,
            DownloadRepository(this),
            token
        )
        Timber.d("Setup DownloadViewModel")
    }

    private fun setupCallViewModel() {
        val callViewModelFactory = CallViewModelFactory(
            this,
            this,
            this,
            lifecycleScope = CoroutineScope(this.lifecycleScope.coroutineContext + Job())
        )

        callViewModel =
            ViewModelProvider(this, callViewModelFactory).get(CallViewModel::class.java)
        Timber.d("Setup CallViewModel")
    }

    fun fetchInitialData() {
        feedViewModel.fetchMatches(token, null)
        feedViewModel.fetchMatchRequests(token, null)
        feedViewModel.fetchNotifications(token, null)
        messageViewModel.fetchMatchedUsers()
        connectSocketConnection()
    }

    private fun connectSocketConnection() {
        lifecycleScope.launch {
            SocketManager.getSocket()
        }
    }

    private fun setupUI() {
        setContent {
            AppTheme {
                // FeedScreen and everything below it read these view models and the token from
                // these locals, so all of them must be initialized before setContent runs.
                CompositionLocalProvider(
                    localAuthViewModel provides authViewModel,
                    localJwtToken provides JwtToken(token),
                    localMessageViewModel provides messageViewModel,
                    localFeedViewModel provides feedViewModel,
                    localProfileViewModel provides profileViewModel,
                    localDownloadViewModel provides downloadViewModel,
                    localCallViewModel provides callViewModel
                ) {
                    FeedScreen()
                }
            }
        }
    }
}
