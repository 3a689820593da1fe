/*
 * Lists the fixed tool surface of the agent-control relay, pairing each name with the ToolKind
 * that AgentPermissionBroker.check gates on. A READ tool passes in every mode but OFF, while a
 * WRITE tool is refused in RESEARCH, passes in AUTOPILOT and waits for a yes/no in ASK unless its
 * name@host pair holds a session grant. Tools such as tab_new, navigate and ask_human are marked
 * READ, so they run in RESEARCH and ASK with no prompt. Changing a kind here changes how that tool
 * is gated in every mode.
 */
package com.lornerix.interweb.agent

/**
 * Every tool the agent-control relay exposes, with the kind that
 * [AgentPermissionBroker.check] gates it by.
 */
val AGENT_TOOLS: List<AgentToolSpec> = listOf(
    // --- Read tools (tab_close among them is a write: it closes the user's tab) ---
    AgentToolSpec("browser_status", ToolKind.READ, "What Interweb is doing right now: every open tab, which one is active, and the agent-control mode."),
    AgentToolSpec("tab_list", ToolKind.READ, "List the open tabs with their id, title, url and loading state."),
    AgentToolSpec("tab_new", ToolKind.READ, "Open a new tab. Give it a url, or leave it empty for the start page."),
    AgentToolSpec("tab_select", ToolKind.READ, "Bring a tab to the front by id."),
    AgentToolSpec("tab_close", ToolKind.WRITE, "Close a tab by id."),
    AgentToolSpec("navigate", ToolKind.READ, "Point a tab at a url (or a search term) and wait for it to load."),
    AgentToolSpec("go_back", ToolKind.READ, "Go back in a tab's history."),
    AgentToolSpec("go_forward", ToolKind.READ, "Go forward in a tab's history."),
    AgentToolSpec("reload", ToolKind.READ, "Reload a tab."),
    AgentToolSpec("read_page", ToolKind.READ, "Read the current page as plain text, with its links."),
    AgentToolSpec("screenshot", ToolKind.READ, "A PNG of the page as it looks right now."),
    AgentToolSpec("scroll", ToolKind.READ, "Scroll the page, or scroll an element into view."),
    AgentToolSpec("open_page", ToolKind.READ, "Open a url, wait for it to settle, clear any cookie wall, and read it. Start here."),

    // --- Actions (ASK mode prompts) ---
    AgentToolSpec("click", ToolKind.WRITE, "Click something — pass a CSS selector or the visible text of a link/button."),
    AgentToolSpec("fill", ToolKind.WRITE, "Put a value into a field, firing real input events."),
    AgentToolSpec("press", ToolKind.WRITE, "Send a key to the page — Enter, Escape, Tab."),
    AgentToolSpec("run_js", ToolKind.WRITE, "Run JavaScript in the page and return what it evaluates to."),
    AgentToolSpec("download_url", ToolKind.WRITE, "Download a url to the device through the browser's own cookies."),
    AgentToolSpec("dismiss_consent", ToolKind.WRITE, "Clear a cookie/consent wall that's in the way."),

    // --- Credentials ---
    AgentToolSpec("vault_list", ToolKind.READ, "Which logins are saved, and which are shared with agents. Passwords are never returned."),
    AgentToolSpec("vault_add", ToolKind.WRITE, "Save a login. Set allowAi so the login tool can use it afterwards."),
    AgentToolSpec("login", ToolKind.WRITE, "Log in using a saved, agent-shared credential. The password is typed by the app, never handed to the caller."),

    // --- Shield and site data ---
    AgentToolSpec("shield_report", ToolKind.READ, "What the ad/tracker shield blocked on the current page."),
    AgentToolSpec("set_shield", ToolKind.WRITE, "Change the shield level (1-5) or pause/resume it for one host."),
    AgentToolSpec("clear_site_data", ToolKind.WRITE, "Delete cookies and site data. Signs the user out of everything on that host."),

    // --- Human-in-the-loop escape hatch ---
    AgentToolSpec("ask_human", ToolKind.READ, "Raise a device notification: use when stuck on a CAPTCHA, 2FA code or confirmation only a person can clear."),

    // --- Session continuity: AGENTS.md is the agent-readable log ---
    AgentToolSpec("read_agent_log", ToolKind.READ, "AGENTS.md — what previous agent sessions did on this device. Read this first when picking up a task, for continuity across sessions."),
)

/**
 * Name-to-spec index over AGENT_TOOLS, built once. A lookup for a name not in the list, such as
 * "type", returns null, so the caller must handle that case before calling the broker. associateBy
 * keeps the last spec on a duplicate key, so two entries with one name would leave only the later
 * kind in force; the 27 names above are all distinct.
 */
val AGENT_TOOLS_BY_NAME: Map<String, AgentToolSpec> = AGENT_TOOLS.associateBy { it.name }
