// Sets the page's language, Italian on an Italian device and English otherwise, as the app's
// default, and tells the app once the bridge is there (deferred scripts run before
// DOMContentLoaded).
(() => {
  const language = navigator.language.toLowerCase().startsWith('it') ? 'it' : 'en';
  document.documentElement.lang = language;
  document.addEventListener('DOMContentLoaded', () => {
    window.tryNoteAndroid?.request('language', {language});
  });
})();
